package com.raldaro.forge.ui.web.auth;

import com.raldaro.forge.ui.core.services.authentication.TokenCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The answers the sign-in filters give a login module: a name and password sign-in gives no token, and a token sign-in gives
 * no name or password, so the module falls through to the other way of signing in and refuses what does not match.
 */
public class CallbackHandlersTest {

    @Test
    public void aNameAndPasswordSignInAnswersTheNameAndPasswordAndNoToken() throws Exception {
        char[] password = "secret".toCharArray();
        NamePasswordHandler handler = new NamePasswordHandler("operator", password);
        NameCallback name = new NameCallback("user");
        PasswordCallback pass = new PasswordCallback("password", false);

        handler.handle(new Callback[] {name, pass});

        assertEquals("operator", name.getName());
        assertArrayEquals("secret".toCharArray(), pass.getPassword());
        try {
            handler.handle(new Callback[] {new TokenCallback()});
            fail("a token was answered");
        } catch (UnsupportedCallbackException expected) {
            // the module goes on to refuse the token
        }
        handler.clear();
        assertArrayEquals(new char[6], password);
    }

    @Test
    public void aTokenSignInAnswersTheTokenAndNoName() throws Exception {
        TokenHandler handler = new TokenHandler("t0k3n".toCharArray());
        TokenCallback token = new TokenCallback();

        handler.handle(new Callback[] {token});

        assertArrayEquals("t0k3n".toCharArray(), token.getToken());
        try {
            handler.handle(new Callback[] {new NameCallback("user"), new PasswordCallback("password", false)});
            fail("a name was answered");
        } catch (UnsupportedCallbackException expected) {
            // the module goes on to the token
        }
    }
}
