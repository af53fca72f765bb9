package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Storable;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.StorageService;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the web layer: running a request's work as the signed-in user, the locales a request accepts, and the application's
 * settings.
 */
public final class ServletUtils {

    private static final Log LOG = LogFactory.getLog(ServletUtils.class);

    /** The name of the application's settings object in the site namespace. */
    private static final String SETTINGS = "settings";

    private ServletUtils() {
    }

    /**
     * Runs the work as the user the authentication context belongs to.
     *
     * @param authContext The authentication context of the user.
     * @param action The work.
     *
     * @return What the work returns.
     *
     * @throws IOException The work failed writing the response.
     * @throws ServletException The work failed otherwise.
     */
    public static <T> T doAs(@NotNull AuthContext authContext, @NotNull PrivilegedExceptionAction<T> action) throws IOException, ServletException {
        try {
            return Subject.doAs(authContext.getSubject(), action);
        } catch (PrivilegedActionException e) {
            Exception cause = e.getException();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof ServletException) {
                throw (ServletException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new ServletException(cause);
        }
    }

    /**
     * Returns the locales the request accepts, the preferred first.
     *
     * @param request The request.
     *
     * @return The locales the request accepts.
     */
    @NotNull
    public static List<Locale> getLocales(@NotNull HttpServletRequest request) {
        List<Locale> locales = new ArrayList<Locale>();
        Enumeration<?> e = request.getLocales();
        while (e.hasMoreElements()) {
            locales.add((Locale) e.nextElement());
        }
        return locales;
    }

    /**
     * Returns the application's settings (title, copyright and so on): the "settings" object of the site namespace.
     *
     * @return The settings, or <code>null</code> when the application is not configured.
     */
    @Nullable
    public static Storable getSettings() {
        try {
            Namespace site = Registry.getInstance(StorageService.class).getSiteNamespace(null);
            Object settings = site.getObject(SETTINGS);
            return settings instanceof Storable ? (Storable) settings : null;
        } catch (RuntimeException e) {
            LOG.warn("The application settings cannot be read", e);
            return null;
        }
    }

    /**
     * Lets the client keep the response in its cache.
     *
     * @param response The response.
     */
    public static void keepInCache(@NotNull HttpServletResponse response) {
        com.raldaro.wcf.core.util.ServletUtils.keepInCache(response);
    }
}
