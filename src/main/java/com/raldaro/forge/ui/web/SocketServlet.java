/*
 * Upgrades GET requests on /socket to a websocket connection bound to a UI Session. doGet first
 * looks up the request's AuthContext and answers 403 when there is none. Otherwise it runs the
 * container's upgrade handling inside ServletUtils.doAs, so createWebSocketInbound, which the
 * superclass calls during the upgrade, runs under that context. createWebSocketInbound reuses the
 * Session named by the "id" parameter or builds a new one, refreshes its locales and wraps it in a
 * SocketConnection.
 */
package com.raldaro.forge.ui.web;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;

/**
 * A HTTP servlet that upgrades the connection to the websocket protocol. Requests to "/socket" are routed to this
 * servlet.
 *
 */
@SuppressWarnings("UnusedDeclaration")
@WebServlet(urlPatterns = {"/socket"})
public class SocketServlet extends WebSocketServlet {

    /**
     * Check for and process (WebSocket) upgrade request, running it as the authenticated user
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        // The upgrade is attempted only for requests that already carry an authentication context;
        // no login happens here.
        AuthContext authContext = AuthContextManager.getAuthContext(request);
        if (authContext != null) {
            ServletUtils.doAs(authContext, new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    // The qualified super call reaches WebSocketServlet.doGet from inside the
                    // anonymous action, whose return value is ignored.
                    SocketServlet.super.doGet(request, response);
                    return null;
                }
            });
        } else {
            // No authentication context for this request
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    @Override
    protected StreamInbound createWebSocketInbound(String subProtocol, HttpServletRequest request) {
        String id = request.getParameter("id");
        // A missing id and an id with no live Session both fall through to creating a fresh
        // session below.
        Session session = id == null ? null : Session.getInstance(id);
        if (session == null) {
            AuthContext authContext = AuthContextManager.getAuthContext(request);
            // Relies on doGet having rejected requests without a context before the upgrade
            // reached this point.
            assert authContext != null : "The authentication context shouldn't be null";
            session = new Session(authContext, ServletUtils.getInitialViewDefinition());
        }
        // Locales are refreshed on every connection, reused sessions included, so the browser's
        // current preferences replace the cached ones.
        session.updateCachedLocales(ServletUtils.getLocales(request));
        // The flag is true whenever the request has no "reconnect" parameter, whatever value it
        // would carry.
        return new SocketConnection(session, request.getParameter("reconnect") == null);
    }
}
