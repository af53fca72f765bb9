/*
 * One level of an Index. evaluate computes the key value for an object and may throw
 * PathException. Index.checkKeys calls setTargetType and then reads isList, storing the result in
 * keyIsList.
 */
package com.raldaro.forge.ui.core.data.index;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.util.PathException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes a key in an index.
 */
public abstract class IndexKey extends BaseWritable
{
    protected IndexKey(@NotNull Type type)
    {
        super(type);
    }

    public abstract void setTargetType(@NotNull Type targetType);

    @Nullable
    public abstract Object evaluate(@NotNull Object dataObject) throws PathException;

    public abstract boolean isList();
}
