package com.raldaro.forge.extension;

import org.jetbrains.annotations.NotNull;

/**
 * An extension that was registered or unregistered.
 */
public interface ExtensionRegistrationEvent<T> {

  @NotNull
  T getExtension();
}
