/*
 * Component context used while handling a user action in a servlet request. It adds a fixed
 * read-only flag, an optional drag source, redirects, deferred or immediate binary responses, a
 * part selection with arguments, and 409 warnings to the base context. For fragment requests,
 * redirects and non-JavaScript data are signalled through a Location header instead of being sent
 * directly, and the data is kept for getResponseData.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.DragSource;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.PortalSession;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PortalServletActionContext extends PortalServletContext implements ActionContext {
    private final DragSource dragSource;
    private final boolean readOnly;
    private String part;
    private Object[] partArguments;
    private ResponseData responseData;
    /**
     * Set after the first redirect of a full-page request so later redirect calls are ignored.
     */
    private boolean hasRedirect;

    public PortalServletActionContext(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
        @NotNull PortalSession portalSession, @NotNull Book currentBook, @Nullable ViewComponent viewComponent, long cancelTime,
        @Nullable DragSource dragSource, boolean readOnly, @NotNull List<String> errors, @Nullable Map<String,FileItem> fileItems)
    {
        super(request, response, portalSession, currentBook, viewComponent, cancelTime, errors, fileItems);
        this.dragSource = dragSource;
        this.readOnly = readOnly;
    }

    public ResponseData getResponseData() {
        return responseData;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    @NotNull
    public Calendar getTimestamp() {
        // Falls back to the current time in the user's time zone and locale when no timestamp was
        // set; a fresh instance is built on each such call.
        return timestamp != null ? timestamp : Calendar.getInstance(getTimeZone(), getUserLocale());
    }

    @Override
    @NotNull
    public DragSource getDragSource() {
        if (dragSource == null) {
            throw new IllegalStateException("The request did not include a drag source");
        }
        return dragSource;
    }

    @Override
    public void sendRedirect(@NotNull String location)
        throws IOException
    {
        // Context-relative paths get the context path prepended, e.g. /page/x under /portal
        // becomes /portal/page/x.
        if (location.startsWith("/")) {
            location = request.getContextPath() + location;
        }
        if (!fragmentRequest) {
            if (!hasRedirect) {
                response.sendRedirect(location);
                hasRedirect = true;
            }
        } else {
            // Fragment requests get the location as a header with 204 No Content instead of a
            // redirect; each call sets the header again.
            response.setHeader("Location", location);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    @Override
    public void setResponseData(@NotNull String contentType, @NotNull byte[] data, @Nullable Map<String,String> headers)
        throws IOException
    {
        // Fragment responses with non-JavaScript content are held in responseData and the client
        // is pointed at the break-flow path under /page; JavaScript content and full-page requests
        // are sent at once.
        if (fragmentRequest && !contentType.startsWith("text/javascript")) {
            response.setHeader("Location", request.getContextPath() + "/page" + PortalServlet.BREAK_FLOW_DATA_PATH);
            responseData = new ResponseData(contentType, data, headers);
        } else {
           ResponseData.send(response, contentType, data, headers);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public String getPart() {
        return part;
    }

    public Object[] getPartArguments() {
        return partArguments;
    }

    @Override
    public void setPart(String part, Object... arguments) {
        this.part = part;
        // The varargs array is stored as given, not copied.
        this.partArguments = arguments;
    }

    @Override
    public void sendWarning(I18n i18n, String messageKey, Object... arguments)
        throws IOException
    {
        // Warnings use status 409 with the localized message as plain text.
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(i18n.getString(getLocale(), messageKey, arguments));
    }
}
