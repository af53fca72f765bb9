package com.raldaro.forge.ui.web.queue;

import com.raldaro.forge.ui.core.entities.ClientCounterpart;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the outcome of a processed batch to the client: the views that were invalidated while it ran.
 */
public interface Dispatcher {
    /**
     * Sends the views to the client.
     *
     * @param views The views invalidated by the batch, in the order they were invalidated.
     */
    void dispatch(@NotNull Collection<ClientCounterpart> views);
}
