package com.raldaro.forge.ui.web;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A web socket connection: carries each message of the session to the client as a text message while it is open.
 */
class SocketConnection extends MessageInbound implements Connection {
    private static final Log LOG = LogFactory.getLog(SocketConnection.class);

    private final Session session;

    /** Whether the client opened a new page rather than reconnecting. */
    private final boolean fresh;

    public SocketConnection(@NotNull Session session, boolean fresh) {
        this.session = session;
        this.fresh = fresh;
    }

    @Override
    protected void onOpen(WsOutbound outbound) {
        session.connect(this, fresh);
    }

    @Override
    protected void onClose(int status) {
        session.disconnect(this);
    }

    @Override
    protected void onBinaryMessage(ByteBuffer message) {
        LOG.warn("Binary message ignored");
    }

    @Override
    protected void onTextMessage(CharBuffer message) {
        // The client sends its actions by POST; nothing is read from the socket.
    }

    @Override
    public synchronized void send(@NotNull Iterable<String> messages) throws IOException {
        WsOutbound outbound = getWsOutbound();
        for (String message : messages) {
            outbound.writeTextMessage(CharBuffer.wrap(message));
        }
        outbound.flush();
    }

    @Override
    public void close() {
        session.disconnect(this);
        try {
            getWsOutbound().close(1000, null);
        } catch (IOException e) {
            LOG.debug("Error closing the socket", e);
        }
    }
}
