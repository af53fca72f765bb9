/*
 * Guards the main UI with a form or token login, choosing by servlet path. /logout clears the
 * authentication cookie, terminates any current context and redirects to the application root,
 * while /login checks user and password parameters and answers 403 on failure. Any other path
 * passes through when it has a context; otherwise an ".authtoken" parameter is tried and followed
 * by a redirect, or the login page is written. Both logins run a JAAS LoginContext named "ForgeUI"
 * with the AuthenticationService configuration and create an AuthContext on success.
 * renderLoginPage builds the page HTML by hand from the settings and localized strings, with
 * writeFatal used when configuration is missing.
 */
package com.raldaro.forge.ui.web.auth;

import com.raldaro.forge.data.Storable;
import com.raldaro.forge.ui.core.services.AuthenticationService;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.util.LocaleUtils;
import com.raldaro.forge.ui.web.AuthContext;
import com.raldaro.forge.ui.web.AuthContextManager;
import com.raldaro.forge.ui.web.Constants;
import com.raldaro.forge.ui.web.ServletUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.security.auth.Subject;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * The main screen authentication filter
 *
 */
public class FormAuthFilter implements Filter {

    private static final Log LOG = LogFactory.getLog(FormAuthFilter.class);
    private static final AuthenticationService AUTHENTICATION_SERVICE = Registry.getInstance(AuthenticationService.class);
    /**
     * Keys of localized messages written into the STRINGS JavaScript object of the login page when
     * login is enabled.
     */
    private static final String[] STRINGS = new String[]{"badUserPassword", "unexpectedError"};

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // no-op
    }

    @Override
    public void destroy() {
        // no-op
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String path = request.getServletPath();

        if ("/logout".equals(path)) {
            // The cookie is cleared before the context lookup, and the redirect is sent even when
            // there was no context to terminate.
            AuthContextManager.clearAuthenticationCookie(response);
            AuthContext authContext = AuthContextManager.getAuthContext(request);
            if (authContext != null) authContext.terminate();
            response.sendRedirect(request.getContextPath() + "/");

        } else if ("/login".equals(path)) {
            // A successful login writes nothing here; only a failure produces a response, the 403.
            if (!authenticate(request, response)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }

        } else {
            // The id is read separately so that a stale id, one whose context no longer resolves,
            // can be told apart from no id at all.
            String contextId = AuthContextManager.getContextId(request);
            AuthContext authContext = contextId == null ? null : AuthContextManager.getAuthContext(request, contextId);
            if (authContext == null) {
                // Without an authentication context, try the .authtoken request parameter before showing the login page

                String token = request.getParameter(".authtoken");
                if (token == null) {
                    AuthContextManager.clearAuthenticationCookie(response);
                    // contextId != null here means the browser sent an id that no longer resolves,
                    // so the page shows the disconnected message.
                    renderLoginPage(request, response, contextId != null);
                } else {
                    // A rejected token gives 403 rather than the login page.
                    if (!authenticateToken(token, request, response)) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    } else {
                        // Redirect to the requested URL; the query string is kept only when there are parameters
                        // other than the token
                        String contextPath = request.getContextPath();
                        String pathInfo = request.getPathInfo();
                        StringBuilder url = new StringBuilder(80);
                        if (pathInfo != null) {
                            // For example context /app, servlet path /main and path info /x
                            // redirect to /app/main/x.
                            url.append(contextPath).append(path).append(pathInfo);
                        } else if ("/index.jsp".equals(path)) {
                            // /index.jsp collapses to the context root, e.g. /app/.
                            url.append(contextPath).append('/');
                        } else {
                            url.append(contextPath).append(path);
                        }
                        // With only the token parameter present the map size is 1 and no query
                        // string is added; for ?.authtoken=t&view=v the size is 2 and the whole
                        // query string is appended unchanged. Repeated names count once in the
                        // map.
                        if (request.getParameterMap().size() != 1) {
                            url.append('?').append(request.getQueryString());
                        }
                        response.sendRedirect(url.toString());
                    }
                }
            } else {
                // Requests with a live context continue unchanged.
                chain.doFilter(servletRequest, servletResponse);
            }
        }
    }

    /**
     * Authenticate with the user and password request parameters. On success an authentication context is created.
     *
     * @param request  the HTTP servlet request object
     * @param response the HTTP servlet response object
     * @return true on success, false on failure
     */
    private static boolean authenticate(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {

        // Both parameters must be present; an empty string still counts as present and is left to
        // the login modules to reject.
        String user = request.getParameter("user");
        String password = request.getParameter("password");

        if ((user != null) && (password != null)) {
            NamePasswordHandler handler = new NamePasswordHandler(user, password.toCharArray());
            try {
                LoginContext loginContext = new LoginContext("ForgeUI", null, handler,
                        AUTHENTICATION_SERVICE.getConfiguration());
                loginContext.login();
                assert loginContext.getSubject() != null : "The subject should not be null";
                // The created context is not used here; success is reported only as true.
                AuthContextManager.createAuthContext(user, loginContext, request.getRemoteAddr(), request, response);
                return true;
            } catch (LoginException e) {
                LOG.debug("Login for user '" + user + "' failed", e);
            } finally {
                // Clears the handler's password characters on every outcome.
                handler.clear();
            }
        }

        return false;
    }

    /**
     * Logs in with the token alone and takes the user name from the resulting Subject via
     * AuthenticationService.getUser; a null subject, a null user or a LoginException all count as
     * failure.
     */
    private static boolean authenticateToken(@NotNull String token, @NotNull HttpServletRequest request,
                                             @NotNull HttpServletResponse response) {

        TokenHandler handler = new TokenHandler(token.toCharArray());
        try {
            LoginContext loginContext = new LoginContext("ForgeUI", null, handler,
                    AUTHENTICATION_SERVICE.getConfiguration());
            loginContext.login();
            Subject subject = loginContext.getSubject();
            // Either null check ends the attempt with false before any context is created.
            if (subject == null) return false;
            String user = AUTHENTICATION_SERVICE.getUser(subject);
            if (user == null) return false;
            AuthContextManager.createAuthContext(user, loginContext, request.getRemoteAddr(), request, response);
            return true;
        } catch (LoginException e) {
            LOG.debug("Login for token failed", e);
        } finally {
            handler.clear();
        }

        return false;
    }

    /**
     * Render the login screen
     *
     * @param request       the HTTP servlet request object
     * @param response      the HTTP servlet response object
     * @param disconnected  true when the login screen is being displayed after a disconnection
     * @throws IOException  when writing the response fails
     */
    private static void renderLoginPage(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                                        boolean disconnected) throws IOException {

        String contextPath = request.getContextPath();
        // The best supported locale from the request's preferences drives every localized string
        // on the page.
        Locale locale = LocaleUtils.selectSupported(ServletUtils.getLocales(request));

        // The content type is set before getWriter so the writer uses UTF-8.
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = response.getWriter();
        // @formatter:off
        writer .append("<!DOCTYPE html>\n")
               .append("<html>\n")
               .append("<head>\n")
               .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(contextPath).append("/login.css\">\n");
        // @formatter:on

        Storable settings = ServletUtils.getSettings();

        // Without settings only the fatal message is written, and the closing tags at the end of
        // the method still complete the page.
        if (settings == null) {

            writeFatal(writer, locale, "applicationNotConfigured");

        } else {

            String title = (String) settings.get("title");
            String patent = (String) settings.get("patent");
            String copyright = (String) settings.get("copyright");
            String namespaceName = settings.getNamespace().getResolvablePath();

            // Any missing value ends the page early, which is why the closing tags are written
            // here: the return skips the ones at the end.
            if ((title == null) || (patent == null) || (copyright == null)) {
                writeFatal(writer, locale, "missingConfigurationParameters");
                writer.append("</body>\n</html>\n");
                return;
            }

            boolean enabled = AUTHENTICATION_SERVICE.isLoginEnabled();

            // An identity comparison, so only the Boolean.TRUE instance enables it; a String
            // "true" does not.
            if (settings.get("providesCSS") == Boolean.TRUE) {
                // This stylesheet is linked after the default login.css, so its rules win for
                // selectors of equal specificity.
                writer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(contextPath).
                        append("/rsc/").append(namespaceName).append("/login.css\">\n");
            }

            writer.append("<title>");
            StringEscapeUtils.escapeHtml(writer, title);
            writer.append("</title>\n");

            // The script and strings are written only when login is enabled; otherwise the page
            // carries no script.
            if (enabled) {

                writer.append("<script type=\"text/javascript\" src=\"").append(contextPath).
                        append("/scripts/login.js\"></script>\n")
                        .append("<script type=\"text/javascript\">\n")
                        .append("var PATH = '").append(contextPath).append("';\nvar STRINGS = {\n");

                boolean first = true;

                // Entries are separated by ",\n" with none after the last, e.g. badUserPassword:
                // '...',\n\tunexpectedError: '...'.
                for (String key : STRINGS) {
                    if (first) {
                        first = false;
                    } else {
                        writer.append(",\n");
                    }
                    writer.append("\t").append(key).append(": '");
                    // Messages are JavaScript-escaped because they sit inside single-quoted
                    // literals.
                    StringEscapeUtils.escapeJavaScript(writer, Constants.I18N.getString(locale, key));
                    writer.append('\'');
                }

                writer.append("};\n</script>\n");
            }

            writer .append("</head>\n")
                   .append("<body><table id=\"mainTable\"><tbody><tr><td id=\"splashArea\"><img src=\"")
                       .append(contextPath).append("/rsc/").append(namespaceName).append("/LOGIN_SPLASH-400x240.png\">")
                   .append("<div id=\"textArea\"><div id=\"patent\">");
            StringEscapeUtils.escapeHtml(writer, patent);
            writer.append("</div><div id=\"copyright\">");
            StringEscapeUtils.escapeHtml(writer, copyright);
            String notice = (String) settings.get("notice");
            if (notice != null) {
                writer.append("</div><div id=\"notice\">");
                StringEscapeUtils.escapeHtml(writer, notice);
            }
            writer .append("</div></div></td>")
                   .append("<td id=\"inputArea\">");

            if (enabled) {

                writer.append("<div id=\"noScript\"><div>");
                StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "noScriptTitle"));
                writer.append("</div><div>");
                StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "noScript"));
                // The form is written with an inline display: none next to the noScript message.
                writer .append("</div></div><form style=\"display: none\" autocomplete=\"off\">")
                       .append("<div class=\"fieldGroup\"><div><label for=\"user\">");
                StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "user"));
                writer .append("</label></div><div><input type=\"text\" id=\"user\" name=\"user\" size=\"20\"></div></div>")
                       .append("<div class=\"fieldGroup\"><div><label for=\"password\">");
                StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "password"));
                writer .append("</label></div><div><input type=\"password\" id=\"password\" name=\"password\" size=\"20\"></div></div>")
                       .append("<div class=\"buttonGroup\"><input type=\"submit\" id=\"login\" name=\"login\" value=\"");
                StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "login"));
                writer.append("\"></div>");
                writer.append("<div id=\"error\">");
                // The disconnected message fills the error area; otherwise a non-breaking space
                // keeps the div from being empty.
                if (disconnected) {
                    StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "sessionDisconnected"));
                } else {
                    writer.append("&nbsp;");
                }
                writer.append("</div></form>");

            } else {

                // With login disabled this message takes the place of the form.
                writer.append("<div id=\"error\">");
                StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, "loginNotEnabled"));
                writer.append("</div>");
            }

            writer.append("</td></tr></tbody></table>");
        }

        writer.append("</body>\n</html>\n");
    }

    /**
     * Closes the head opened by renderLoginPage, opens the body and writes the localized message;
     * callers still write the closing body and html tags themselves.
     */
    private static void writeFatal(@NotNull PrintWriter writer, @NotNull Locale locale, @NotNull String messageKey)
            throws IOException {

        writer.append("<title>Forge</title>\n</head>\n<body>\n")
              .append("<div id=\"fatal\">");
        StringEscapeUtils.escapeHtml(writer, Constants.I18N.getString(locale, messageKey));
        writer.append("</div>\n");
    }

}
