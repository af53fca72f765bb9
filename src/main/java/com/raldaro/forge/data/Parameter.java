package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter of a method, an event or a function.
 */
public interface Parameter extends Structure {
    @NotNull
    String getName();

    @NotNull
    Type getValueType();

    boolean isNullable();

    /**
     * @return the Java class that a value of this parameter takes in place of its value type's
     * instance class, or null
     */
    @Nullable
    Class<?> getClassOverride(@NotNull ClassLoader classLoader);
}
