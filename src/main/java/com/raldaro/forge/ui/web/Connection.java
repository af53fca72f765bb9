package com.raldaro.forge.ui.web;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A connection that carries the messages of a UI session to its client: a long poll or a web socket.
 */
public interface Connection {
    /**
     * Sends messages to the client.
     *
     * @param messages The messages, each a JSON text.
     *
     * @throws IOException The connection is closed or broken.
     */
    void send(@NotNull Iterable<String> messages) throws IOException;

    /**
     * Closes the connection.
     */
    void close();
}
