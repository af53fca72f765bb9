package com.raldaro.forge.ui.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The authentication context of a signed-in user when no application provides its own: the user, the login, the address signed in
 * from, the user's UI sessions and attributes. Terminating it signs the user out.
 */
class SimpleAuthContext implements AuthContext {

    private static final Log LOG = LogFactory.getLog(SimpleAuthContext.class);

    /** The identifier of the context, also the value of the authentication cookie. */
    private final String id;

    /** The user. */
    private final String user;

    /** The login of the user. */
    private final LoginContext loginContext;

    /** The address the user signed in from. */
    private final String address;

    /** Set to <code>true</code> when the context was used since the last check. */
    private boolean accessed = true;

    /** The UI sessions of the user, by identifier. */
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    /** The attributes set. */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Constructs the context.
     *
     * @param id The identifier of the context.
     * @param user The user.
     * @param loginContext The login of the user.
     * @param request The request the user signed in with.
     */
    SimpleAuthContext(@NotNull String id, @NotNull String user, @NotNull LoginContext loginContext, @NotNull HttpServletRequest request) {
        this.id = id;
        this.user = user;
        this.loginContext = loginContext;
        this.address = request.getRemoteAddr();
    }

    @NotNull
    public String getUser() {
        return user;
    }

    @NotNull
    public Subject getSubject() {
        return loginContext.getSubject();
    }

    public String getAddress() {
        return address;
    }

    public synchronized void access() {
        accessed = true;
    }

    public synchronized boolean accessed() {
        boolean result = accessed;
        accessed = false;
        return result;
    }

    public void addSession(@NotNull Session session) {
        synchronized (sessions) {
            sessions.put(session.getId(), session);
        }
    }

    public void removeSession(@NotNull String sessionId) {
        synchronized (sessions) {
            sessions.remove(sessionId);
        }
    }

    @Nullable
    public synchronized Object getAttribute(@NotNull String key) {
        return attributes.get(key);
    }

    public synchronized void setAttribute(@NotNull String key, @NotNull Object value) {
        attributes.put(key, value);
    }

    public synchronized void removeAttribute(@NotNull String key) {
        attributes.remove(key);
    }

    public void terminate() {
        AuthContextManager.remove(id);
        Collection<Session> open;
        synchronized (sessions) {
            open = new ArrayList<Session>(sessions.values());
        }
        for (Session session : open) {
            session.terminate();
        }
        try {
            loginContext.logout();
        } catch (LoginException e) {
            LOG.warn("Sign-out of user '" + user + "' failed", e);
        }
    }
}
