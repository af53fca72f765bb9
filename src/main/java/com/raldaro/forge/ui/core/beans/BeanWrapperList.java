package com.raldaro.forge.ui.core.beans;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;

import java.util.AbstractList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of beans seen as a data list of structures: each item is wrapped in a BeanWrapper of the
 * list's element type when it is read. It cannot be changed.
 */
public class BeanWrapperList extends AbstractList<Object> implements DataList<Object> {
    private final Type type;
    private final List<Object> beans;

    @SuppressWarnings("unchecked")
    public BeanWrapperList(@NotNull Type type, @NotNull List<?> beans) {
        this.type = type;
        this.beans = (List<Object>) beans;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @Override
    public Object get(int index) {
        final Type itemType = type.getTypeArguments().get(0).getType();
        return BeanWrapper.wrap(itemType, beans.get(index));
    }

    @Override
    public int size() {
        return beans.size();
    }

    @NotNull
    @Override
    public DataList<Object> subList(int fromIndex, int toIndex) {
        return new BeanWrapperList(type, beans.subList(fromIndex, toIndex));
    }
}
