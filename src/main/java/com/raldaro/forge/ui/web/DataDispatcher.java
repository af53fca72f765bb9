package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.entities.ClientCounterpart;
import com.raldaro.forge.ui.web.queue.Dispatcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the data of the invalidated views of a batch to the client of the session, one "data" message a view.
 */
class DataDispatcher implements Dispatcher {
    /** The session whose client receives the data. */
    protected final Session session;

    public DataDispatcher(@NotNull Session session) {
        this.session = session;
    }

    @Override
    public void dispatch(@NotNull Collection<ClientCounterpart> views) {
        for (ClientCounterpart view : views) {
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("type", "data");
            message.put("path", view.getPath());
            message.put("data", view.getClientData());
            session.send(message);
        }
    }
}
