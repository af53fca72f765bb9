package com.raldaro.wcf.components.util;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only list that reads its elements from the list getList gives each time it is used, so
 * it follows a list that is fetched anew (for example in the current context).
 */
public abstract class BaseListWrapper<T> extends AbstractList<T> {

    /** The list wrapped, as of now. */
    @NotNull
    protected abstract List<T> getList();

    @Override
    public T get(int index) {
        return getList().get(index);
    }

    @Override
    public int size() {
        return getList().size();
    }
}
