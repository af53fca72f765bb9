/*
 * Base for component contexts that render without an interactive request, such as print output: it
 * is always read-only, reports no parameters, keeps attributes in its own map and gives each
 * instance a fresh random sub-session id. Request-bound operations such as the context path, URL
 * prefix, parameter values and map, file items and the session throw IllegalStateException, so
 * code that reaches them during such rendering fails at once. The theme comes from the user's
 * print theme setting.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.BaseComponentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NonInteractiveRenderContext extends BaseComponentContext {
    /**
     * Holds the attributes that a request would otherwise carry; they live only as long as this
     * context object.
     */
    private final Map<String,Object> attributes = new HashMap<String,Object>();

    protected final HttpServletResponse response;

    private final String subsessionId;

    /**
     * Reorders its arguments into the private constructor; the response is kept for subclasses
     * that write output.
     */
    protected NonInteractiveRenderContext(@NotNull HttpServletResponse response, @NotNull PortalSession portalSession, @Nullable ViewComponent viewComponent) {
        this(portalSession, viewComponent, response);
    }

    /**
     * For subclasses that need no servlet response; the protected response field is then null.
     */
    protected NonInteractiveRenderContext(@NotNull PortalSession portalSession, @Nullable ViewComponent viewComponent) {
        this(portalSession, viewComponent, null);
    }

    private NonInteractiveRenderContext(@NotNull PortalSession portalSession, @Nullable ViewComponent viewComponent, @Nullable HttpServletResponse response) {
        // Starts with an empty error list and stores the view component, which may be null, in the
        // inherited field.
        super(portalSession, new ArrayList<String>());
        this.viewComponent = viewComponent;
        this.response = response;
        // A random UUID per instance, so separate contexts get distinct sub-session ids even for
        // the same portal session.
        this.subsessionId = UUID.randomUUID().toString();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * The mode is always read-only and cannot be changed.
     */
    public void setReadOnly(boolean readOnly) {
        throw new IllegalStateException("setReadOnly() method was invoked unexpectedly");
    }

    @Override
    @NotNull
    public String getContextPath() {
        throw new IllegalStateException("getContextPath() method was invoked unexpectedly");
    }

    @Override
    @NotNull
    public StringBuilder getURLPrefix() {
        throw new IllegalStateException("getURLPrefix() method was invoked unexpectedly");
    }

    @Override
    public String getParameter(String name) {
        // Unlike getParameterValues, this returns null for every name instead of throwing, so
        // callers that probe optional parameters simply see them as absent.
        return null; // No parameters when printing
    }

    @Override
    public String[] getParameterValues(String name) {
        throw new IllegalStateException("getParameterValues() method was invoked unexpectedly");
    }

    @NotNull
    public Map<String,String[]> getParameterMap() {
        throw new IllegalStateException("getParameterMap() method was invoked unexpectedly");
    }

    @Override
    public FileItem getFileItem(String name) {
        throw new IllegalStateException("getFileItem() method was invoked unexpectedly");
    }

    @NotNull
    public Session getSession() {
        throw new IllegalStateException("getSession() method was invoked unexpectedly");
    }

    @Override
    @NotNull
    public String getSubSessionId() {
        return subsessionId;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Does nothing, so cancellation checks made during rendering never abort it.
     */
    @Override
    public void checkIfCancelled() {
        // Rendering cannot be cancelled.
    }

    @Override
    @NotNull
    protected String getThemeName() {
        // The assert only fires with assertions enabled; a null print theme throws, with no
        // fallback to another theme.
        CustomSettings settings = portalSession.getUserSettings();
        assert settings != null : "No user settings available";

        String themeName = settings.getTheme("print");
        if (themeName == null) {
            throw new IllegalStateException("No print theme available");
        }
        return themeName;
    }

}
