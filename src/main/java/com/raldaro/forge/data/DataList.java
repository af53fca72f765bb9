package com.raldaro.forge.data;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list that carries its forge list type.
 */
public interface DataList<E> extends List<E>, TypedObject {
    @NotNull
    DataList<E> subList(int fromIndex, int toIndex);
}
