/*
 * Event telling a listener which index changed and which object was added or removed. Index passes
 * itself as both source and index.
 */
package com.raldaro.forge.ui.core.data.index;

import com.raldaro.forge.data.Structure;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

public class IndexEvent<T extends Structure> extends EventObject
{
    private final Index<T> index;
    private final T dataObject;

    public IndexEvent(@NotNull Object source, @NotNull Index<T> index, @NotNull T dataObject)
    {
        super(source);

        this.index = index;
        this.dataObject = dataObject;
    }

    @NotNull
    public Index<T> getIndex()
    {
        return index;
    }

    @NotNull
    public T getDataObject()
    {
        return dataObject;
    }
}
