package com.raldaro.wcf.core.module.flow;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A flow represents the full set of actions that can occur from one entry point in a web app.
 */
public interface Flow  {
    /**
     * Get an action by id.
     *
     * @param id the id of the action to fetch.
     * @return the action, or <code>null</code> if no such action exists in this flow.
     */
    @Nullable
    Action getAction(@NotNull String id);

    /**
     * Get a non-null collection of all of the actions in this flow.
     *
     * @return the collection of actions.
     */
    @NotNull
    Collection<Action> getActions();

    /**
     * Add a new action to the flow.
     *
     * @param action the action to be added to the flow. <code>null</code> is not supported.
     */
    void addAction(@NotNull Action action);
}
