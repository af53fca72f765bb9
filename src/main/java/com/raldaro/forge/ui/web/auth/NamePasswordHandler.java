package com.raldaro.forge.ui.web.auth;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers a login module's name and password callbacks with the user name and password a user signed in with.
 */
public class NamePasswordHandler implements CallbackHandler {

    /** The user name. */
    private final String user;

    /** The password; emptied by {@link #clear()}. */
    private final char[] password;

    /**
     * Constructs the handler.
     *
     * @param user The user name.
     * @param password The password; the handler keeps this array and empties it in {@link #clear()}.
     */
    public NamePasswordHandler(@NotNull String user, @NotNull char[] password) {
        this.user = user;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(user);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Overwrites the password held.
     */
    public void clear() {
        Arrays.fill(password, '\0');
    }
}
