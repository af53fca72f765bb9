package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.entities.ClientCounterpart;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the whole root of the session to the client: the specification of the main view, then the data of the views.
 */
class RootDataDispatcher extends DataDispatcher {

    public RootDataDispatcher(@NotNull Session session) {
        super(session);
    }

    /** Whether the root was sent: the views that its spec repaints follow as data alone. */
    private boolean sent;

    @Override
    public void dispatch(@NotNull Collection<ClientCounterpart> views) {
        if (!sent) {
            sent = true;
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("type", "root");
            message.put("spec", session.getMainView().getClientSpec());
            session.send(message);
        }
        super.dispatch(views);
    }
}
