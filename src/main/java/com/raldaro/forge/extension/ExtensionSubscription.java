package com.raldaro.forge.extension;

import org.jetbrains.annotations.NotNull;

/**
 * Hears of the extensions of one type as they are registered and unregistered.
 */
public interface ExtensionSubscription<T> {

  @NotNull
  Class<T> getExtensionType();

  void extensionRegistered(@NotNull ExtensionRegistrationEvent<T> event);

  void extensionUnregistered(@NotNull ExtensionRegistrationEvent<T> event);
}
