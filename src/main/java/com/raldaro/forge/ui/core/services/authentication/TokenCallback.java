/*
 * Holds a token for a JAAS callback as a private char array. Both setToken and getToken copy the
 * array, so callers never share the stored array. clearToken zeroes the stored copy in place
 * without nulling it.
 */
package com.raldaro.forge.ui.core.services.authentication;

import javax.security.auth.callback.Callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TokenCallback implements Callback {

    private char[] token;

    public @Nullable char[] getToken() {
        return token == null ? null : token.clone();
    }

    public void setToken(@NotNull char[] token) {
        this.token = token.clone();
    }

    public void clearToken() {
        if (token != null) {
            for (int i = 0; i < token.length; i++) {
                token[i] = 0;
            }
        }
    }
}
