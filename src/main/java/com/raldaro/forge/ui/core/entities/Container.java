package com.raldaro.forge.ui.core.entities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A server object holding child views addressed by identifier. A missing identifier yields null
 * rather than an exception.
 */
public interface Container {

    /**
     * Fills the path from the root of the server object start to this
     * container.
     *
     * @return The path from the server root to this container.
     */
    @NotNull
    String getPath();

    /**
     * Returns the child with the specified identifier or null when not
     * found.
     *
     * @param identifier The identifier of the child.
     * @return The child with the specified id or null when not found.
     */
    @Nullable
    View getChild(@NotNull String identifier);
}
