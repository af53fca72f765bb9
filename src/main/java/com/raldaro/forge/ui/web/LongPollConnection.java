package com.raldaro.forge.ui.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

import org.jetbrains.annotations.NotNull;

/**
 * A long-poll connection: a suspended request that answers with the messages waiting, as a JSON array, and ends. The client
 * then polls again.
 */
class LongPollConnection implements Connection, AsyncListener {
    private final Session session;
    private final AsyncContext context;

    /** Whether the request was completed. */
    private boolean closed;

    public LongPollConnection(@NotNull Session session, @NotNull AsyncContext context) {
        this.session = session;
        this.context = context;
        context.addListener(this);
    }

    /** Answers once; a send after the answer (two flushes that took this connection at once) fails, so its messages wait. */
    @Override
    public synchronized void send(@NotNull Iterable<String> messages) throws IOException {
        if (closed) {
            throw new IOException("The long poll has answered");
        }
        try {
            context.getResponse().setContentType("application/json; charset=UTF-8");
            PrintWriter out = context.getResponse().getWriter();
            out.append('[');
            String separator = "";
            for (String message : messages) {
                out.append(separator).append(message);
                separator = ",";
            }
            out.append(']');
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        session.disconnect(this);
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        context.complete();
    }

    @Override
    public synchronized void onComplete(AsyncEvent event) {
        closed = true;
        session.disconnect(this);
    }

    @Override
    public void onTimeout(AsyncEvent event) {
        close();
    }

    @Override
    public void onError(AsyncEvent event) {
        close();
    }

    @Override
    public void onStartAsync(AsyncEvent event) {
    }
}
