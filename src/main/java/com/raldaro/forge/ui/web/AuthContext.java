package com.raldaro.forge.ui.web;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides authentication details between two http requests. Sessions are associated with an authentication context.
 */
public interface AuthContext {
    /**
     * The name of the authenticated user.
     * 
     * @return The name of authenticated user.
     */
    @NotNull public String getUser();

    /**
     * Gets the authenticated subject.
     * 
     * @return The authenticated subject.
     */
    @NotNull public Subject getSubject();

    /**
     * The address associated with the current authentication context.
     * 
     * @return The address.
     */
    public String getAddress();

    /**
     * Marks the current session as accessed.
     */
    public void access();

    /**
     * Whether the session has been accessed since the last time this method was called.
     * 
     * @return Whether the session has been accessed.
     */
    public boolean accessed();

    /**
     * Adds a runtime session to the current authentication context.
     * 
     * @param session The session to add.
     * @see #removeSession(String)
     */
    public void addSession(@NotNull final Session session);

    /**
     * Removes a runtime session from the current authentication context.
     * 
     * @param id The session id.
     * @see #addSession(Session)
     */
    public void removeSession(@NotNull final String id);

    /**
     * Gets an attribute stored in the authentication session.
     * 
     * @param key The attribute key.
     * @return The attribute value, null if the value is not set
     */
    @Nullable public Object getAttribute(@NotNull final String key);

    /**
     * Sets an attribute of the authentication session.
     * 
     * @param key The attribute key.
     * @param value The attribute value.
     */
    public void setAttribute(@NotNull final String key, @NotNull final Object value);

    /**
     * Removes an attribute from the authentication session.
     * 
     * @param key The attribute key.
     */
    public void removeAttribute(@NotNull final String key);

    /**
     * Terminates the current authentication context.
     */
    public void terminate();
}
