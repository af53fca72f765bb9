package com.raldaro.forge.datasupport.util;

import com.raldaro.forge.data.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the forge type of any object. The language's standard types install the implementation
 * when they are loaded.
 */
public abstract class ObjectUtils {
    protected static ObjectUtils instance;

    @NotNull
    public static Type getType(@Nullable Object object) {
        return instance.getTypeImpl(object);
    }

    @NotNull
    protected abstract Type getTypeImpl(@Nullable Object object);
}
