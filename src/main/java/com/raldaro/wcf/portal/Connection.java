/*
 * Outbound channel for ServerEvent objects: send one and get a boolean back, send a list, or close
 * the channel.
 */
package com.raldaro.wcf.portal;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Connection {

    public boolean send(@NotNull ServerEvent event);

    public void sendAll(@NotNull List<ServerEvent> events);

    public void close();
}
