package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * Reads (getter) or writes (setter) a property of an object.
 */
public interface Accessor {
    Object invoke(@NotNull Object object, Object... arguments);
}
