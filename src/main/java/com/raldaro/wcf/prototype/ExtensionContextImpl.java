/*
 * Keeps an in-memory registry of extension objects keyed by the interfaces their classes
 * implement, and lets subscribers follow registrations per interface. register and unregister
 * update the per-type sets and notify that type's subscribers. subscribe immediately replays the
 * extensions already registered, so a subscriber sees the same extensions whether it arrives
 * before or after them. Both maps are plain HashMaps with no locking.
 */
package com.raldaro.wcf.prototype;

import com.raldaro.forge.extension.ExtensionBroadcaster;
import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.extension.ExtensionRegistrationEvent;
import com.raldaro.forge.extension.ExtensionSubscription;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ExtensionContextImpl implements ExtensionContext, ExtensionBroadcaster {
  /**
   * Maps an interface type to the extensions registered under it. Each set is created on first use
   * and never removed, even when it is emptied.
   */
  private final Map<Class<?>, Set<Object>> extensionSets = new HashMap<Class<?>, Set<Object>>();
  /**
   * Maps an interface type to its subscriptions, where each subscription is keyed by the type it
   * reports from getExtensionType.
   */
  private final Map<Class<?>, Set<ExtensionSubscription<Object>>> subscriptionSets = new HashMap<Class<?>, Set<ExtensionSubscription<Object>>>();

  @NotNull
  public <T> T getSingleton(@NotNull Class<T> extensionType) {
    Set<Object> extensions = extensionSets.get(extensionType);
    // Exactly one extension must be registered for the type, and zero or several throw
    // IllegalStateException.
    if (extensions == null || extensions.isEmpty()) {
      throw new IllegalStateException("Extension not found for type: " + extensionType.getName());
    }
    
    if (extensions.size() > 1) {
      throw new IllegalStateException("More than one instance found for type: " + extensionType.getName());
    }

    return (T) extensions.iterator().next();
  }

  @NotNull
  public <T> Set<T> getAll(@NotNull Class<T> extensionType) {
    @SuppressWarnings({ "unchecked" }) Set<T> extensions = (Set<T>) extensionSets.get(extensionType);
    // Returns the registry's own set when one exists, so it reflects later registrations and
    // unregistrations.
    return (extensions == null)? Collections.<T>emptySet() : extensions;
  }

  @Override
  public void register(@NotNull Object extension) {
    ExtensionRegistrationEvent<Object> event = new ExtensionRegistrationEventImpl<Object>(extension);

    // getInterfaces lists only interfaces declared directly on the extension's class, not those of
    // its superclasses or superinterfaces, so only those types can find it.
    for (Class<?> type : extension.getClass().getInterfaces()) {
      Set<Object> extensions = extensionSets.get(type);
      if (extensions == null) {
        extensions = new HashSet<Object>();
        extensionSets.put(type, extensions);
      }

      // A repeated registration leaves the set unchanged, but the subscribers below are still
      // notified again.
      extensions.add(extension);

      Set<ExtensionSubscription<Object>> subscriptions = subscriptionSets.get(type);
      if (subscriptions != null && !subscriptions.isEmpty()) {
        for (ExtensionSubscription<Object> subscription : subscriptions) {
          subscription.extensionRegistered(event);
        }
      }
    }
  }

  public void unregister(@NotNull Object extension) {
    ExtensionRegistrationEvent<Object> event = new ExtensionRegistrationEventImpl<Object>(extension);

    for (Class<?> type : extension.getClass().getInterfaces()) {
      Set<Object> extensions = extensionSets.get(type);
      if (extensions == null) {
        continue;
      }

      // Subscribers are notified even when the extension was not in the set.
      extensions.remove(extension);

      Set<ExtensionSubscription<Object>> subscriptions = subscriptionSets.get(type);
      if (subscriptions != null && !subscriptions.isEmpty()) {
        for (ExtensionSubscription<Object> subscription : subscriptions) {
          subscription.extensionUnregistered(event);
        }
      }
    }
  }

  public <T> void subscribe(@NotNull ExtensionSubscription<T> subscription) {
    Class<T> type = subscription.getExtensionType();
    Set<ExtensionSubscription<Object>> subscriptions = subscriptionSets.get(type);
    if (subscriptions == null) {
      subscriptions = new HashSet<ExtensionSubscription<Object>>();
      subscriptionSets.put(type, subscriptions);
    }

    ExtensionSubscription<Object> typedSubscription = (ExtensionSubscription<Object>) subscription;
    subscriptions.add(typedSubscription);

    // Replays the current extensions to the new subscriber, with a new event for each one.
    Set<T> extensions = (Set<T>) extensionSets.get(type);
    if (extensions != null && !extensions.isEmpty()) {
      for (T extension : extensions) {
        subscription.extensionRegistered(new ExtensionRegistrationEventImpl<T>(extension));
      }
    }
  }

  public void unsubscribe(@NotNull ExtensionSubscription<?> subscription) {
    Class<?> type = subscription.getExtensionType();
    Set<ExtensionSubscription<Object>> subscriptions = subscriptionSets.get(type);
    if (subscriptions == null) {
      return;
    }

    subscriptions.remove(subscription);
  }

  private static class ExtensionRegistrationEventImpl<T> implements ExtensionRegistrationEvent<T> {
    private T extension;

    public ExtensionRegistrationEventImpl(@NotNull T extension) {
      this.extension = extension;
    }

    @NotNull
    public T getExtension() {
      return extension;
    }
  }
}
