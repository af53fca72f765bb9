package com.raldaro.forge.datasupport.events;

import org.jetbrains.annotations.NotNull;

/**
 * An object whose events can be listened to by name.
 */
public interface EventEmitter {
    void addListener(@NotNull String eventName, @NotNull Listener listener);

    void removeListener(@NotNull String eventName, @NotNull Listener listener);
}
