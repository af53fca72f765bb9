package com.raldaro.forge.datasupport.events;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the events of an event emitter.
 */
public interface Listener {
    void handleEvent(@NotNull String eventName, Object... arguments);
}
