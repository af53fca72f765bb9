package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.StorageService;
import com.raldaro.forge.ui.core.util.JSON;
import com.raldaro.forge.ui.core.util.LocaleUtils;
import com.raldaro.forge.ui.web.queue.SessionQueue;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UI session of a signed-in user: one browser window showing a main view. Sessions are found by identifier and belong to the
 * authentication context of their user, which terminates them when the user signs out. The session is the root container of
 * its views; their work runs through the session's queue, and the messages for the client wait in the session until a
 * connection (long poll or web socket) carries them.
 */
public class Session implements RootContainer {

    private static final Log LOG = LogFactory.getLog(Session.class);

    /** The identifier of the main view. */
    private static final String MAIN = "main";

    /** The open sessions, by identifier. */
    private static final Map<String, Session> INSTANCES = new HashMap<String, Session>();

    /** The identifier of the session. */
    private final String id = UUID.randomUUID().toString();

    /** The authentication context of the user. */
    private final AuthContext authContext;

    /** The type of the main view the session shows. */
    private final Type mainViewType;

    /** The queue of the work of the session. */
    private final SessionQueue queue = new SessionQueue();

    /** The main view, created when first needed. */
    private View mainView;

    /** The pop-ups shown, by identifier. */
    private final Map<String, View> popUps = new LinkedHashMap<String, View>();

    /** The locales the client accepts, the preferred first. */
    private volatile List<Locale> cachedLocales = Collections.singletonList(Locale.getDefault());

    /** The messages waiting for a connection. */
    private final List<String> outbox = new ArrayList<String>();

    /** The connection to the client, or <code>null</code> while there is none. */
    private Connection connection;

    /** The download the client asked for: name, content type and generator. */
    private Object[] download;

    /** The number of the last pop-up created. */
    private int popUpCount;

    /**
     * Opens a session.
     *
     * @param authContext The authentication context of the user.
     * @param mainViewType The type of the main view the session shows.
     */
    public Session(@NotNull AuthContext authContext, @NotNull Type mainViewType) {
        this.authContext = authContext;
        this.mainViewType = mainViewType;
        synchronized (INSTANCES) {
            INSTANCES.put(id, this);
        }
        authContext.addSession(this);
    }

    /**
     * Returns the open session with the identifier.
     *
     * @param id The identifier.
     *
     * @return The session, or <code>null</code> when none is open under the identifier.
     */
    @Nullable
    public static Session getInstance(@NotNull String id) {
        synchronized (INSTANCES) {
            return INSTANCES.get(id);
        }
    }

    /**
     * Returns the identifier of the session.
     *
     * @return The identifier of the session.
     */
    @NotNull
    public String getId() {
        return id;
    }

    /**
     * Returns the authentication context of the user.
     *
     * @return The authentication context.
     */
    @NotNull
    public AuthContext getAuthContext() {
        return authContext;
    }

    /**
     * Returns the queue of the work of the session.
     *
     * @return The queue.
     */
    @NotNull
    public SessionQueue getQueue() {
        return queue;
    }

    /**
     * Keeps the locales the client accepts, for the work that runs without a request.
     *
     * @param locales The locales, the preferred first.
     */
    public void updateCachedLocales(@NotNull List<Locale> locales) {
        if (!locales.isEmpty()) {
            cachedLocales = new ArrayList<Locale>(locales);
        }
    }

    /**
     * Creates the runtime context of work that the user did not start (timers, invalidations).
     *
     * @return The runtime context.
     */
    @NotNull
    public RuntimeContext createRuntimeContext() {
        return new Context(cachedLocales, false);
    }

    /**
     * Creates the runtime context of a request of the user.
     *
     * @param locales The locales the request accepts.
     *
     * @return The runtime context.
     */
    @NotNull
    public RuntimeContext createInteractiveRuntimeContext(@NotNull List<Locale> locales) {
        return new Context(locales.isEmpty() ? cachedLocales : locales, true);
    }

    /**
     * Takes a connection to the client and sends it the messages waiting. A new page (not a reconnection) first learns the
     * session's identifier.
     *
     * @param connection The connection.
     * @param fresh Whether the client opened a new page rather than reconnecting.
     */
    public void connect(@NotNull Connection connection, boolean fresh) {
        Connection old;
        synchronized (this) {
            old = this.connection;
            this.connection = connection;
            if (fresh) {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("type", "session");
                message.put("id", id);
                outbox.add(0, encode(message));
            }
        }
        if (old != null && old != connection) {
            old.close();
        }
        flush();
    }

    /**
     * Forgets a connection that closed.
     *
     * @param connection The connection.
     */
    public synchronized void disconnect(@NotNull Connection connection) {
        if (this.connection == connection) {
            this.connection = null;
        }
    }

    /**
     * Sends a message to the client, now or when it next connects.
     *
     * @param message The message, encoded as JSON.
     */
    public void send(@NotNull Map<String, ?> message) {
        String text = encode(message);
        synchronized (this) {
            outbox.add(text);
        }
        flush();
    }

    /** Sends the messages waiting through the connection, if there is one. */
    private void flush() {
        Connection current;
        List<String> messages;
        synchronized (this) {
            if (connection == null || outbox.isEmpty()) {
                return;
            }
            current = connection;
            messages = new ArrayList<String>(outbox);
            outbox.clear();
        }
        try {
            current.send(messages);
        } catch (IOException e) {
            LOG.debug("The connection of session " + id + " broke, the messages wait for the next", e);
            synchronized (this) {
                outbox.addAll(0, messages);
                disconnect(current);
            }
        }
    }

    @NotNull
    private static String encode(@NotNull Map<String, ?> message) {
        StringWriter out = new StringWriter();
        try {
            JSON.encode(out, message);
        } catch (IOException e) {
            throw new IllegalStateException("Error encoding a message", e);
        }
        return out.toString();
    }

    /**
     * Writes the download the client was told about: the file the generator writes, under its name.
     *
     * @param response The response.
     *
     * @throws IOException Writing the response failed.
     */
    public void sendDownloadData(@NotNull HttpServletResponse response) throws IOException {
        Object[] current;
        synchronized (this) {
            current = download;
            download = null;
        }
        if (current == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType((String) current[1]);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + ((String) current[0]).replace("\"", "") + "\"");
        try {
            ((Function) current[2]).invoke(response.getOutputStream());
        } catch (InvocationException e) {
            throw new IOException("Error generating the download " + current[0], e);
        }
    }

    /**
     * Sends the whole root to the client again: every view is repainted.
     */
    public void repaintAll() {
        getMainView().repaintAll();
        for (View popUp : getPopUps()) {
            popUp.repaintAll();
        }
    }

    @NotNull
    private synchronized List<View> getPopUps() {
        return new ArrayList<View>(popUps.values());
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public synchronized View getMainView() {
        if (mainView == null) {
            mainView = ViewFactory.create(MAIN, this, mainViewType);
        }
        return mainView;
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public String getPath() {
        return "";
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public synchronized View getChild(@NotNull String identifier) {
        return MAIN.equals(identifier) ? getMainView() : popUps.get(identifier);
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public View createPopUp(@NotNull Type type) {
        String identifier;
        synchronized (this) {
            identifier = "popup" + ++popUpCount;
        }
        return ViewFactory.create(identifier, this, type);
    }

    /** {@inheritDoc} */
    @Override
    public void showPopUp(@NotNull View popUp) {
        synchronized (this) {
            popUps.put(popUp.getId(), popUp);
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("type", "showPopUp");
        message.put("spec", popUp.getClientSpec());
        send(message);
        popUp.repaintAll();
    }

    /** {@inheritDoc} */
    @Override
    public void removePopUp(@NotNull String identifier) {
        synchronized (this) {
            popUps.remove(identifier);
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("type", "removePopUp");
        message.put("id", identifier);
        send(message);
    }

    /** {@inheritDoc} */
    @Override
    public void openWebPage(@NotNull String link, boolean newWindow) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("type", "openWebPage");
        message.put("url", link);
        message.put("newWindow", newWindow);
        send(message);
    }

    /**
     * Offers a download to the client, which fetches it from /server/download with the session's identifier.
     *
     * @param name The file name.
     * @param contentType The content type.
     * @param newWindow Whether the client opens the download in a new window.
     * @param generator Writes the file to the output stream it is invoked with.
     */
    @Override
    public void download(@NotNull String name, @NotNull String contentType, @NotNull Boolean newWindow, @NotNull Function generator) {
        synchronized (this) {
            download = new Object[] { name, contentType, generator };
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("type", "download");
        message.put("url", "server/download?id=" + id);
        message.put("newWindow", newWindow);
        send(message);
    }

    /**
     * Closes the session.
     */
    public void terminate() {
        synchronized (INSTANCES) {
            INSTANCES.remove(id);
        }
        authContext.removeSession(id);
        Connection current;
        synchronized (this) {
            current = connection;
        }
        if (current != null) {
            current.close();
        }
    }

    /**
     * The runtime context of the work of the session: its user, locales and attributes.
     */
    private class Context implements RuntimeContext {
        private final List<Locale> locales;
        private final boolean interactive;

        Context(@NotNull List<Locale> locales, boolean interactive) {
            this.locales = locales;
            this.interactive = interactive;
        }

        @Override
        @NotNull
        public Locale getLocale() {
            return LocaleUtils.selectSupported(locales);
        }

        @Override
        @NotNull
        public Locale getUserLocale() {
            return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        }

        @Override
        @NotNull
        public Namespace getUserNamespace() {
            return Subject.doAs(getSubject(), new PrivilegedAction<Namespace>() {
                @Override
                public Namespace run() {
                    return Registry.getInstance(StorageService.class).getUserNamespace();
                }
            });
        }

        @Override
        @NotNull
        public String getUser() {
            return authContext.getUser();
        }

        @Override
        @NotNull
        public Subject getSubject() {
            return authContext.getSubject();
        }

        @Override
        @NotNull
        public String getSessionId() {
            return id;
        }

        @Override
        public boolean isInteractive() {
            return interactive;
        }

        @Override
        @Nullable
        public Object getSessionAttribute(@NotNull String name) {
            return authContext.getAttribute(name);
        }

        @Override
        public void setSessionAttribute(@NotNull String name, @NotNull Object value) {
            authContext.setAttribute(name, value);
        }

        @Override
        public void removeSessionAttribute(@NotNull String name) {
            authContext.removeAttribute(name);
        }

        @Override
        public void logout() {
            authContext.terminate();
        }
    }
}
