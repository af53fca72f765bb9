package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.web.queue.QueuedEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the action queue: work for a UI session that runs on a worker thread, in its environment.
 */
public abstract class BaseEntry {
    /** The environment the entry runs in. */
    private final QueuedEnvironment environment;

    /**
     * Creates an entry.
     *
     * @param environment The environment the entry runs in.
     */
    protected BaseEntry(@NotNull QueuedEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Returns the environment the entry runs in.
     *
     * @return The environment.
     */
    @NotNull
    public QueuedEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Does the work of the entry.
     */
    public abstract void execute();
}
