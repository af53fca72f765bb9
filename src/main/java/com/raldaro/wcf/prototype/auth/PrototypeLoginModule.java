/*
 * Checks JAAS logins against a user table loaded once, when the class loads, from a properties
 * resource that PersistenceManager returns under "site". Each key in that resource is a user name
 * and its value is the password. login() first asks the callback handler for a name and password.
 * If they do not match, it asks for a token and checks it as the password of the "operator" user.
 * The matched User stays in this instance until commit() adds it to the subject's principals,
 * abort() clears it, or logout() removes it again.
 */
package com.raldaro.wcf.prototype.auth;

import com.raldaro.forge.ui.core.services.authentication.TokenCallback;
import com.raldaro.wcf.prototype.PersistenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrototypeLoginModule implements LoginModule
{
    private static final Log LOG = LogFactory.getLog(PrototypeLoginModule.class);

    /**
     * The static block below fills this map once. It stays empty if reading the resource throws an
     * IOException, and then every login fails.
     */
    private static final Map<String, User> USERS = new HashMap<String, User>();

    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * login() sets this to the matched user, or to null when nothing matched. commit() and
     * logout() both read it.
     */
    private User user;

    @Override
    public void initialize(final Subject subject, final CallbackHandler callbackHandler, final Map<String, ?> sharedState, final Map<String, ?> options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException
    {
        final PasswordCallback passwordCallback = new PasswordCallback("password", false);
        try
        {
            final NameCallback nameCallback = new NameCallback("user");
            // An IOException from the handler ends the whole login with a LoginException. An
            // UnsupportedCallbackException only skips ahead to the token attempt.
            callbackHandler.handle(new Callback[]{nameCallback, passwordCallback});
            // An unknown name leaves user null. A known name with a wrong password leaves user
            // set, but the token step or the reset at the end overwrites it.
            user = USERS.get(nameCallback.getName());
            if (user != null)
            {
                if (user.checkPassword(passwordCallback.getPassword())) return true;
            }
        }
        catch (IOException e)
        {
            throw new LoginException();
        }
        catch (UnsupportedCallbackException ignored)
        {
        }
        finally
        {
            // Clears the password characters held by the callback on every path, including the
            // successful return, because finally runs before the return completes.
            passwordCallback.clearPassword();
        }

        final TokenCallback tokenCallback = new TokenCallback();
        try
        {
            callbackHandler.handle(new Callback[]{tokenCallback});
            if (tokenCallback.getToken() != null)
            {
                // A non-null token is accepted only if it equals the stored password of the
                // "operator" entry. In that case the login succeeds as operator, whatever name was
                // given earlier.
                user = USERS.get("operator");
                if (user != null && user.checkPassword(tokenCallback.getToken())) return true;
            }
        }
        catch (IOException e)
        {
            throw new LoginException();
        }
        catch (UnsupportedCallbackException ignored)
        {
        }
        finally
        {
            tokenCallback.clearToken();
        }

        // Neither step matched. Clearing user here stops a rejected candidate from being added by
        // a later commit().
        user = null;
        throw new LoginException();
    }

    @Override
    public boolean commit() throws LoginException
    {
        // Returns false when login() left no user, so this module adds no principal.
        if (user == null) return false;
        subject.getPrincipals().add(user);
        return true;
    }

    @Override
    public boolean abort() throws LoginException
    {
        user = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException
    {
        // Removes the principal that commit() added. The user field itself is left as it is.
        subject.getPrincipals().remove(user);
        return true;
    }

    static
    {
        InputStream is = null;
        try
        {
            is = PersistenceManager.get("site", "users.properties");
            final Properties p = new Properties();
            p.load(is);
            for (final Map.Entry<Object, Object> entry : p.entrySet())
            {
                // Properties.load stores keys and values as Strings, so these casts hold for
                // entries read from the stream.
                final String name = (String)entry.getKey();
                final String password = (String)entry.getValue();
                USERS.put(name, new User(name, password.toCharArray()));
            }
        }
        catch (IOException e)
        {
            // Properties.load reads everything before the loop runs, so a read failure leaves
            // USERS empty. The failure is only logged.
            LOG.warn("Error loading users", e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
