package com.raldaro.forge.extension;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the extensions (services and the like) that are registered, found by the interfaces
 * they implement.
 */
public interface ExtensionContext {

  /** The one extension of the type; throws IllegalStateException where there is none or more. */
  @NotNull
  <T> T getSingleton(@NotNull Class<T> extensionType);

  @NotNull
  <T> Set<T> getAll(@NotNull Class<T> extensionType);

  void register(@NotNull Object extension);

  void unregister(@NotNull Object extension);
}
