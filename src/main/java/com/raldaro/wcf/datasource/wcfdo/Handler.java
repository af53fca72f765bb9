package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Returns nothing. An implementation stores its results on the data object, and DataObjectImpl
 * reads them from there after each call.
 */
public interface Handler<D extends DataObject, P extends Property>
{
    /**
     * Used to evaluate a property of a {@link DataObject dataObject}.
     *
     * @param dataObject dataobject you are asking for attributes
     * @param attributes specific property you are asking for
     * @param timeRange time range of the evaluation, may be null
     */
    void evaluate(@NotNull D dataObject, @NotNull P attributes, @Nullable SpecificTimeRange timeRange);
}
