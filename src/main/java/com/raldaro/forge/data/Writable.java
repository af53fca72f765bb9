package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure whose property values can be set.
 */
public interface Writable extends Structure {
    void set(@NotNull String propertyName, @Nullable Object value);

    void set(@NotNull Property property, @Nullable Object value);

    boolean isSet(@NotNull Property property);

    /**
     * Clears the value of the property, so that it reads as its default.
     */
    void reset(@NotNull Property property);
}
