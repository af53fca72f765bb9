package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.BaseComponentContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of a component during one request to a servlet: the request's parameters, uploaded files and attributes, the
 * response, and the time after which the work is given up.
 */
public abstract class ComponentContextImpl extends BaseComponentContext {

    /** The request served. */
    @NotNull
    protected final HttpServletRequest request;

    /** The response of the request. */
    @NotNull
    protected final HttpServletResponse response;

    /** Set to <code>true</code> when the request asks for a fragment of a page. */
    protected final boolean fragmentRequest;

    /** The time (in milliseconds) after which the work is given up, or 0 for never. */
    private final long cancelTime;

    /** The files uploaded with the request, by field name. */
    @NotNull
    private final Map<String, FileItem> fileItems;

    /** Set to <code>true</code> when the components may not be changed. */
    private boolean readOnly;

    /**
     * Constructs the context.
     *
     * @param request The request served.
     * @param response The response of the request.
     * @param portalSession The session of the user.
     * @param viewComponent The view component the request is for, or <code>null</code>.
     * @param cancelTime The time (in milliseconds) after which the work is given up, or 0 for never.
     * @param errors The errors reported while serving the request.
     * @param fileItems The files uploaded with the request, or <code>null</code>.
     */
    protected ComponentContextImpl(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
            @NotNull PortalSession portalSession, @Nullable ViewComponent viewComponent, long cancelTime, @NotNull List<String> errors,
            @Nullable Map<String, FileItem> fileItems) {
        super(portalSession, errors);
        this.request = request;
        this.response = response;
        this.viewComponent = viewComponent;
        this.cancelTime = cancelTime;
        this.fileItems = fileItems == null ? Collections.<String, FileItem>emptyMap() : fileItems;
        this.fragmentRequest = "/fragment".equals(request.getServletPath());
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @NotNull
    public String getContextPath() {
        return request.getContextPath();
    }

    @NotNull
    public StringBuilder getURLPrefix() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        if (port > 0 && port != ("https".equals(request.getScheme()) ? 443 : 80)) {
            sb.append(':').append(port);
        }
        return sb;
    }

    public String getParameter(String name) {
        FileItem item = fileItems.get(name);
        if (item != null && item.isFormField()) {
            return item.getString();
        }
        return request.getParameter(name);
    }

    public String[] getParameterValues(String name) {
        return request.getParameterValues(name);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
        return request.getParameterMap();
    }

    public FileItem getFileItem(String name) {
        return fileItems.get(name);
    }

    @NotNull
    public Session getSession() {
        return portalSession;
    }

    @NotNull
    public String getSubSessionId() {
        return portalSession.getId();
    }

    public boolean isSecure() {
        return request.isSecure();
    }

    public Object getAttribute(String name) {
        return request.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        request.removeAttribute(name);
    }

    /**
     * Gives up the work once the request's time is over.
     *
     * @throws CancellationException The request's time is over.
     */
    public void checkIfCancelled() {
        if (cancelTime > 0 && System.currentTimeMillis() > cancelTime) {
            throw new CancellationException("The request took too long and was cancelled");
        }
    }
}
