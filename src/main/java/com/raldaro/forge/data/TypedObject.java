package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * An object that knows its forge type.
 */
public interface TypedObject {
    @NotNull
    Type getType();
}
