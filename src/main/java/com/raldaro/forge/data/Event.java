package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * An event that objects of a type emit.
 */
public interface Event extends TypeMember {
    @NotNull
    DataList<? extends Parameter> getParameters();
}
