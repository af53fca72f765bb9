package com.raldaro.forge.ui.web.auth;

import com.raldaro.forge.ui.core.services.authentication.TokenCallback;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers a login module's token callback with the authentication token a request carried.
 */
public class TokenHandler implements CallbackHandler {

    /** The token; emptied by {@link #clear()}. */
    private final char[] token;

    /**
     * Constructs the handler.
     *
     * @param token The token; the handler keeps this array and empties it in {@link #clear()}.
     */
    public TokenHandler(@NotNull char[] token) {
        this.token = token;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof TokenCallback) {
                ((TokenCallback) callback).setToken(token);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Overwrites the token held.
     */
    public void clear() {
        Arrays.fill(token, '\0');
    }
}
