package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a data object that can be loaded from xml.
 *
 */
public interface LoadableDataObject
    extends DataObject
{
    void set(
        @NotNull Property property,
        @Nullable Object newValue
    );

    void setup();
}
