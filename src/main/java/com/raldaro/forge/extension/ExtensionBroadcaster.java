package com.raldaro.forge.extension;

import org.jetbrains.annotations.NotNull;

/**
 * Tells each subscription of the extensions of its type that are registered and unregistered.
 */
public interface ExtensionBroadcaster {

  /** Subscribes, and tells the subscription at once of the extensions already registered. */
  <T> void subscribe(@NotNull ExtensionSubscription<T> subscription);

  void unsubscribe(@NotNull ExtensionSubscription<?> subscription);
}
