package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.util.TimerManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.security.auth.login.LoginContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages the available authentication contexts.
 */
public abstract class AuthContextManager {
    /** The logger instance for the current class. */
    private static final Log LOG = LogFactory.getLog(AuthContextManager.class);

    /** The session cookie name. */
    public static final String COOKIE_NAME = "FSESSIONID";

    /** The list of hex digits. */
    private static final char[] DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /** The attribute key. */
    private static final String KEY = "com.raldaro.forge.ui.auth.context";

    /** The secure random number generator for generating new identifiers. */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Stores the available authentication contexts. */
    protected static final Map<String, AuthContext> CONTEXTS = new HashMap<String, AuthContext>();

    /** The instance of the authentication context manager. */
    protected static AuthContextManager instance;

    static {
        TimerManager.schedule(new Cleaner(), 5 * 60 * 1000, true);
    }

    /**
     * Gets the authentication context instance for the current request. If the context is not found, null is returned.
     * 
     * @param request The request.
     * @return The authentication context instance, null if it was not found.
     */
    @Nullable public static AuthContext getAuthContext(@NotNull final HttpServletRequest request) {
        // The context may already have been determined for this request.
        final AuthContext cached = (AuthContext) request.getAttribute(KEY);
        if (cached != null) {
            cached.access();
            return cached;
        }

        final String id = getContextId(request);
        return id == null ? null : getAuthContext(request, id);
    }

    /**
     * Gets the current authentication context identifier or null if there is no valid authentication context.
     * 
     * @param request The request.
     * @return The context id.
     */
    @Nullable public static String getContextId(@NotNull final HttpServletRequest request) {
        final Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (COOKIE_NAME.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Gets the authentication context instance for the request made with the specified id.
     * 
     * @param request The request.
     * @param id The id of the authentication context. This is normally taken from the value of the authentication cookie.
     * @return The authentication context, null if the context does not exist.
     */
    @Nullable public static AuthContext getAuthContext(@NotNull final HttpServletRequest request, @NotNull final String id) {
        final AuthContext context;
        synchronized (CONTEXTS) {
            context = CONTEXTS.get(id);
        }
        if (context == null) {
            return null;
        }

        final String originalAddress = context.getAddress();
        final String actualAddress = request.getRemoteAddr();
        if (!originalAddress.equals(actualAddress)) {
            LOG.error("Session hijack attempt detected; the affected session has been terminated. The request address is '" + actualAddress
                    + "', the original address is '" + originalAddress + '\'');
            context.terminate();
            return null;
        }

        context.access();
        request.setAttribute(KEY, context);
        return context;
    }

    /**
     * Creates a new authentication context instance for the specified user.
     * 
     * @param user The authenticated user.
     * @param address The address of the web application client.
     * @param loginContext The Login context
     * @param request The request.
     * @param response The response.
     * @return The new request context.
     */
    @NotNull public static AuthContext createAuthContext(@NotNull final String user, @NotNull final LoginContext loginContext, @NotNull final String address,
            @NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) {
        final AuthContext authContext;
        String id;
        synchronized (CONTEXTS) {
            final byte[] bytes = new byte[16];
            final char[] chars = new char[32];
            do {
                RANDOM.nextBytes(bytes);
                for (int i = 0; i < 16; i++) {
                    final byte b = bytes[i];
                    chars[i] = DIGITS[b & 0x0f];
                    chars[i + 16] = DIGITS[(b >>> 4) & 0x0f];
                }
                id = new String(chars);
            } while (CONTEXTS.containsKey(id));

            authContext = instance == null ? new SimpleAuthContext(id, user, loginContext, request) : instance.createAuthContextImpl(id, user, loginContext, address,
                    request, response);
            CONTEXTS.put(id, authContext);
        }

        final Cookie cookie = new Cookie(COOKIE_NAME, id);
        cookie.setHttpOnly(true);
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        response.addCookie(cookie);
        request.setAttribute(KEY, authContext);
        return authContext;
    }

    /**
     * Sends a response instructing the client browser to clear the authentication cookie.
     * 
     * @param response The response.
     */
    public static void clearAuthenticationCookie(@NotNull final HttpServletResponse response) {
        final Cookie cookie = new Cookie(COOKIE_NAME, "");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * Removes an authentication context instance from the manager.
     * 
     * @param id The id.
     */
    public static void remove(@NotNull final String id) {
        synchronized (CONTEXTS) {
            CONTEXTS.remove(id);
        }
    }

    /**
     * Creates the authentication context instance to use for the lifetime of new session.
     * 
     * @param id The context id.
     * @param user The authenticated user.
     * @param loginContext the Login context
     * @param address The address of the web application client.
     * @param request The current request.
     * @param response The current response.
     * @return The authentication context.
     */
    @NotNull protected abstract AuthContext createAuthContextImpl(@NotNull final String id, @NotNull final String user, @NotNull final LoginContext loginContext,
            @NotNull final String address, @NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response);

    /** Cleans up the session that have been abandoned. */
    private static class Cleaner extends TimerTask {
        /** @inheritDoc */
        @Override public void run() {
            try {
                final Collection<AuthContext> values;
                synchronized (CONTEXTS) {
                    values = new ArrayList<AuthContext>(CONTEXTS.values());
                }
                for (AuthContext value : values) {
                    if (!value.accessed()) {
                        value.terminate();
                    }
                }
            } catch (Throwable t) {
                LOG.error("Error terminating session", t);
            }
        }
    }
}
