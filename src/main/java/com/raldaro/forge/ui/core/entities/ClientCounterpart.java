package com.raldaro.forge.ui.core.entities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implemented by server objects that have a client side entity. The path locates the object from
 * the server root, and the client data is what that entity received when it was created.
 */
public interface ClientCounterpart {

    /**
     * Fills the path from the root of the server object start to this
     * view.
     *
     * @return The path from the server root to this view.
     */
    @NotNull
    String getPath();

    /**
     * Returns the data passed to the client side entity when it was
     * created.
     *
     * @return The data passed to the client side entity when it was
     * created.
     */
    @Nullable
    Object getClientData();

    /**
     * Finds an ancestor of the object of the specified kind. If no
     * ancestor of the specified kind is found, raises an exception.
     *
     * @param viewType The type of the ancestor to find.
     * @return The ancestor of the specified kind.
     * @param <T> The type of the view.
     */
    @NotNull
    <T> T findAncestor(@NotNull Class<T> viewType);
}
