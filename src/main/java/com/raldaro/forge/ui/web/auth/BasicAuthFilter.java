/*
 * Guards requests with HTTP Basic authentication. doFilter reuses any AuthContext already found
 * for the request. Otherwise authenticate decodes the Authorization header, splits user and
 * password at the first colon and logs in through a JAAS LoginContext named "ForgeUI" using the
 * AuthenticationService configuration, creating an AuthContext on success. Requests with a context
 * continue down the chain; all others get 401 with a WWW-Authenticate challenge whose realm is the
 * configured title. authenticate is public and static, so it can be called without going through
 * the filter.
 */
package com.raldaro.forge.ui.web.auth;

import com.raldaro.forge.data.Storable;
import com.raldaro.forge.ui.core.services.AuthenticationService;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.web.AuthContext;
import com.raldaro.forge.ui.web.AuthContextManager;
import com.raldaro.forge.ui.web.ServletUtils;

import java.io.IOException;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter for operating BASIC authentication
 *
 */
public class BasicAuthFilter implements Filter {

    private static final Log LOG = LogFactory.getLog(BasicAuthFilter.class);
    /**
     * Resolved once when the class initializes and shared by every request.
     */
    private static final AuthenticationService AUTHENTICATION_SERVICE = Registry.getInstance(AuthenticationService.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Noop
    }

    @Override
    public void destroy() {
        // Noop
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        AuthContext authContext = AuthContextManager.getAuthContext(request);
        // An existing context skips header parsing and the JAAS login entirely.
        if (authContext == null) {
            authContext = authenticate(request, response);
        }

        if (authContext != null) {
            chain.doFilter(servletRequest, servletResponse);
        } else {
            Storable settings = ServletUtils.getSettings();
            // The realm falls back to "Forge" when there are no settings or no title, giving Basic
            // realm="Forge".
            String realm = settings == null ? null : (String) settings.get("title");
            if (realm == null) realm = "Forge";
            // The challenge header is set before sendError, which commits the response.
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + '"');
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Interrogate the request for BASIC user/password and authenticate if present
     *
     * @param request  the HTTP servlet request object
     * @param response the HTTP servlet response object
     * @return an AuthContext instance or null on authentication failure
     */
    public static @Nullable AuthContext authenticate(@NotNull HttpServletRequest request,
                                                     @NotNull HttpServletResponse response) {

        String auth = request.getHeader("Authorization");
        // The scheme match is case-sensitive and needs the single space, so a header such as
        // "basic abc" is treated like a missing one.
        if (auth != null && auth.startsWith("Basic ")) {
            // substring(6) drops the "Basic " prefix; for example dXNlcjpwYXNz decodes to
            // user:pass.
            String cred = new String(Base64.decodeBase64(auth.substring(6).getBytes()));
            // Splitting at the first colon lets the password contain colons, e.g. a:b:c gives user
            // a and password b:c; a credential with no colon is ignored and yields null.
            int i = cred.indexOf(':');
            if (i != -1) {
                String user = cred.substring(0, i);
                String password = cred.substring(i + 1);


                NamePasswordHandler handler = new NamePasswordHandler(user, password.toCharArray());
                try {
                    LoginContext loginContext = new LoginContext("ForgeUI", null, handler,
                            AUTHENTICATION_SERVICE.getConfiguration());
                    loginContext.login();
                    assert loginContext.getSubject() != null : "The subject should not be null";
                    // The logged-in LoginContext is handed over together with the client address
                    // and the request/response pair to build the returned context.
                    return AuthContextManager.createAuthContext(user, loginContext, request.getRemoteAddr(), request,
                            response);
                } catch (LoginException e) {
                    // Failed logins are logged at debug level only and end in the null return
                    // below, which doFilter turns into a 401.
                    LOG.debug("Login for user '" + user + "' failed", e);
                } finally {
                    // Clears the handler's password characters whether the login succeeded or
                    // failed.
                    handler.clear();
                }
            }
        }
        return null;
    }

}
