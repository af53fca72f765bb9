package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UI session of a signed-in user: one browser window showing a main view. Sessions are found by identifier and belong to the
 * authentication context of their user, which terminates them when the user signs out.
 */
public class Session {

    /** The open sessions, by identifier. */
    private static final Map<String, Session> INSTANCES = new HashMap<String, Session>();

    /** The identifier of the session. */
    private final String id = UUID.randomUUID().toString();

    /** The authentication context of the user. */
    private final AuthContext authContext;

    /** The type of the main view the session shows. */
    private final Type mainViewType;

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
     * Closes the session.
     */
    public void terminate() {
        synchronized (INSTANCES) {
            INSTANCES.remove(id);
        }
        authContext.removeSession(id);
    }
}
