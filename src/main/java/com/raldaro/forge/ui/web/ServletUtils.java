package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Storable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.dragdrop.DragSource;
import com.raldaro.forge.ui.core.dragdrop.DropData;
import com.raldaro.forge.ui.core.dragdrop.DropOperation;
import com.raldaro.forge.ui.core.entities.ClientCounterpart;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.StorageService;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    /** The setting that holds the type of the view a new session shows. */
    private static final String INITIAL_VIEW = "initialView";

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

    /**
     * Returns the type of the view a new session shows: the "initialView" of the application's settings.
     *
     * @return The view type.
     */
    @NotNull
    public static Type getInitialViewDefinition() {
        Storable settings = getSettings();
        Object type = settings == null ? null : settings.get(INITIAL_VIEW);
        if (!(type instanceof Type)) {
            throw new IllegalStateException("The application settings name no initial view");
        }
        return (Type) type;
    }

    /**
     * Finds a view of a session by its path, such as "/main/chart".
     *
     * @param session The session.
     * @param path The path of the view.
     *
     * @return The view, or <code>null</code> when the session holds none at the path.
     */
    @Nullable
    public static Object getChild(@NotNull Session session, @NotNull String path) {
        Object child = session;
        for (String identifier : path.split("/")) {
            if (identifier.isEmpty()) {
                continue;
            }
            if (!(child instanceof Container)) {
                return null;
            }
            child = ((Container) child).getChild(identifier);
        }
        return child == session ? null : child;
    }

    /**
     * Finds the public method of a view that handles a client action: one marked with {@link ActionHandler}, with the action's
     * name and at most one parameter.
     *
     * @param name The name of the action.
     * @param child The view.
     *
     * @return The method, or <code>null</code> when the view handles no such action.
     */
    @Nullable
    public static Method getHandler(@NotNull String name, @NotNull Object child) {
        // An override that does not repeat the annotation is found through the method that it overrides.
        for (Class<?> type = child.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(ActionHandler.class) && method.getParameterTypes().length <= 1) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Builds the data of a drop that carries no files. A JSON body naming a "source" path is a drag from a view of the same
     * session: the data is what that drag source offers. Any other JSON body is the data itself, and any other body its text.
     *
     * @param target The drop target.
     * @param operation The drop operation.
     * @param contentType The content type of the request.
     * @param reader The body of the request.
     *
     * @return The drop data.
     *
     * @throws IOException Reading the body failed.
     * @throws ServletException The body is not valid JSON.
     */
    @NotNull
    public static DropData buildDropData(@NotNull Object target, @NotNull DropOperation operation, @Nullable String contentType,
            @NotNull BufferedReader reader) throws IOException, ServletException {
        if (contentType != null && contentType.startsWith("application/json")) {
            Object object;
            try {
                object = JSON.decode(reader);
            } catch (java.text.ParseException e) {
                throw new ServletException("Error decoding input", e);
            }
            Object source = object instanceof Map ? ((Map<?, ?>) object).get("source") : null;
            if (source instanceof String && target instanceof ClientCounterpart) {
                Object child = getChild(((ClientCounterpart) target).findAncestor(Session.class), (String) source);
                if (child instanceof DragSource) {
                    return new FileDropDataImpl(((DragSource) child).getDragData(), operation, child == target);
                }
            }
            return new FileDropDataImpl(object == null ? "" : object, operation, false);
        }
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) > 0) {
            text.append(buffer, 0, read);
        }
        return new FileDropDataImpl(text.toString(), operation, false);
    }
}
