package com.raldaro.wcf.services.event;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Receives jar load and unload events registered through JarService; events are never null.
 */
public interface JarListener extends EventListener {

    /**
     * Sent when a jar is loaded.
     *
     * @param jarEvent The actual jar.
     */
    void jarLoaded(@NotNull JarEvent jarEvent);

    /**
     * Sent when a jar is unloaded.
     *
     * @param jarEvent The actual jar.
     */
    void jarUnloaded(@NotNull JarEvent jarEvent);
}
