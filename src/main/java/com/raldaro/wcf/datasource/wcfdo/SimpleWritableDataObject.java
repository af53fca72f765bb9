/*
 * Deprecated class kept in this package that only forwards its two constructors to the datasupport
 * SimpleWritableDataObject.
 */
package com.raldaro.wcf.datasource.wcfdo;

import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @Deprecated
 * use datasupport.wcfdo.SimpleWritableDataObject instead
 */
@Deprecated
public class SimpleWritableDataObject extends com.raldaro.wcf.datasupport.wcfdo.SimpleWritableDataObject
{
    public SimpleWritableDataObject(@NotNull Type type)
    {
        super(type);
    }

    public SimpleWritableDataObject(@NotNull Type type, @Nullable String id)
    {
        super(type, id);
    }
}
