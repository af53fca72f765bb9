/*
 * Answers one short-poll request with all pending server events written as a single JSON array,
 * then detaches itself from its handler. The constructor prepares the response headers and takes
 * the writer. Events can only go out as a batch through sendAll, because sending one event on its
 * own is rejected.
 */
package com.raldaro.wcf.portal.impl.connections;

import com.raldaro.wcf.portal.Connection;
import com.raldaro.wcf.portal.ConnectionHandler;
import com.raldaro.wcf.portal.ServerEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class ShortPollConnection implements Connection {
  public ShortPollConnection(@NotNull ConnectionHandler handler, @NotNull HttpServletResponse response) throws IOException {
    this.handler = handler;
    // The character encoding has to be set before getWriter is called, or the writer would not use
    // UTF-8.
    response.setCharacterEncoding("UTF-8");
    response.setContentType("application/json");
    response.setHeader("Cache-Control", "no-cache");
    out = response.getWriter();
  }

  @Override
  public boolean send(@NotNull ServerEvent event) {
    throw new IllegalStateException("This method should never be invoked");
  }

  @Override
  public void sendAll(@NotNull List<ServerEvent> events) {
    try {
      // Two events serialize as "[a, b]", and an empty list still yields "[]".
      out.write('[');
      boolean first = true;
      for (ServerEvent event : events) {
        if (first) {
          first = false;
        }
        else {
          out.write(", ");
        }
        event.serialize(out);
      }
      out.write(']');
      out.flush();
      // The caller's list is emptied only after a successful flush, so events stay in it when
      // writing fails.
      events.clear();
    }
    catch (IOException ignore) {
    }
    // Runs whether or not writing failed, so every sendAll ends this connection's link to the
    // handler.
    handler.clearConnection();
  }

  @Override
  public void close() {
    out.close();
  }

  private final ConnectionHandler handler;
  private final PrintWriter out;
}
