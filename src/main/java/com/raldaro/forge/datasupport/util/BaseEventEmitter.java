/*
 * Keeps listeners in lists by event name, in a map that every add, remove and lookup locks.
 * Emitting copies the listener list under the lock and calls the listeners outside it. So a
 * listener may add or remove listeners during an event without changing who hears that event.
 */
package com.raldaro.forge.datasupport.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.datasupport.events.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the listeners of each event and calls them in the order they were added.
 */
public class BaseEventEmitter implements EventEmitter {
    /**
     * A list is made on first add for its event and is kept even when it becomes empty.
     */
    private final Map<String, List<Listener>> listeners = new HashMap<String, List<Listener>>();

    public void addListener(@NotNull String eventName, @NotNull Listener listener) {
        synchronized (listeners) {
            List<Listener> list = listeners.get(eventName);
            if (list == null) {
                list = new ArrayList<Listener>();
                listeners.put(eventName, list);
            }
            // Duplicates are kept, so a listener added twice is called twice on each emit.
            list.add(listener);
        }
    }

    public void removeListener(@NotNull String eventName, @NotNull Listener listener) {
        synchronized (listeners) {
            List<Listener> list = listeners.get(eventName);
            if (list != null) {
                // This removes only the first occurrence; an unknown listener or event is ignored.
                list.remove(listener);
            }
        }
    }

    /**
     * @return a snapshot of the listeners of the event
     */
    @NotNull
    public List<Listener> getListeners(@NotNull String eventName) {
        synchronized (listeners) {
            List<Listener> list = listeners.get(eventName);
            return list == null ? Collections.<Listener>emptyList() : new ArrayList<Listener>(list);
        }
    }

    public boolean hasListener(@NotNull String eventName) {
        synchronized (listeners) {
            List<Listener> list = listeners.get(eventName);
            return list != null && !list.isEmpty();
        }
    }

    public void emitEvent(@NotNull String eventName, Object... arguments) {
        // The loop runs over a snapshot, so changes made by handlers take effect from the next
        // emit. An exception from a handler stops the listeners after it.
        for (Listener listener : getListeners(eventName)) {
            listener.handleEvent(eventName, arguments);
        }
    }
}
