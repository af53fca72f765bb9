package com.raldaro.wcf.data;

import org.jetbrains.annotations.NotNull;

/**
 * Represents one element in a path.
 */
public interface PathElement
{
    /**
     * Returns the property name.
     *
     * @return The property name.
     */
    @NotNull String getPropertyName();

    /**
     * Returns whether this path element includes an index or filter.
     *
     * @return {@code true} if this path element has an index or filter, or {@code false} if not.
     */
    boolean hasIndexOrFilter();
}
