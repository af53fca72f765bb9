package com.raldaro.wcf.publicapi.code;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import org.jetbrains.annotations.NotNull;

/**
 * Interface relating to a writable data object and its properties.
 *
 */
public interface WritableDataObjectHelper extends CodeHelper
{
    /**
     * Returns the data object that was updated.
     *
     * @return data object that is being updated/created
     */
    @NotNull
    public WritableDataObject getDataObject();

    /**
     * Returns the property that is being updated.
     *
     * @return the property whose changing triggered the execution of the script
     */
    @NotNull
    public Property getProperty();
}
