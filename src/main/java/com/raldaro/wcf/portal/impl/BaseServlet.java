package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.ReportParams;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.session.PortalSessionFactory;
import com.raldaro.wcf.portal.session.PortalSessionImpl;
import com.raldaro.wcf.portal.util.BaseComponentContext;
import com.raldaro.wcf.portal.util.ReportUtils;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * The base of the servlets that render one view as a document (PDF, Excel, XML, feed). The path names the view
 * ("/module:view"); a posted body holds the report parameters (the user and the context entries), as the servlets' mains send
 * them. Without a body, the signed-in user's session is used.
 */
@SuppressWarnings("serial")
public abstract class BaseServlet extends HttpServlet {

    private static final Log LOG = LogFactory.getLog(BaseServlet.class);

    /** The context key whose date sets the time the view is rendered at. */
    private static final String REFERENCE_TIME = "referenceTime";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pathInfo = request.getPathInfo();
        String viewId = pathInfo == null ? null : pathInfo.substring(1);
        PortalSession portalSession = PortalSessionFactory.getPortalSession(request);
        String user = portalSession == null ? null : portalSession.getUser();
        Map<String, Object> inputContext = null;
        if ("POST".equals(request.getMethod()) && request.getContentLength() != 0) {
            try {
                Object params = ReportParams.unmarshal(request.getReader());
                inputContext = ReportUtils.getInputContext(params);
                if (portalSession == null && params instanceof ReportParams) {
                    user = ((ReportParams) params).getUserId();
                }
            } catch (JiBXException e) {
                renderError(request, response, user, "Invalid report parameters", e);
                return;
            }
        }
        if (user == null) {
            renderError(request, response, null, "No user given for view " + viewId);
            return;
        }
        if (portalSession == null) {
            portalSession = new PortalSessionImpl(user, new SimpleContext());
        }
        if (viewId == null) {
            renderError(request, response, user, "No view given");
            return;
        }
        View view;
        try {
            view = ModuleManager.getView(viewId);
        } catch (DefinitionNotFoundException e) {
            renderError(request, response, user, "View not found: " + viewId);
            return;
        }
        Context context = new SimpleContext();
        if (inputContext != null) {
            context.putAll(inputContext);
        }
        try {
            renderDocument(request, response, view, portalSession, context, user, 0);
        } catch (RuntimeException e) {
            renderError(request, response, user, "Error rendering view " + viewId, e);
        }
    }

    /**
     * Renders the view as the servlet's document.
     *
     * @param request The request.
     * @param response The response.
     * @param view The view rendered.
     * @param portalSession The session of the user.
     * @param context The context entries given.
     * @param user The user.
     * @param cancelTime The time after which the work is given up, or 0 for never.
     *
     * @throws IOException An error occurred writing the document.
     */
    protected abstract void renderDocument(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull View view,
            @NotNull PortalSession portalSession, @NotNull Context context, @NotNull String user, long cancelTime) throws IOException;

    /**
     * Reports an error to the client.
     *
     * @param request The request.
     * @param response The response.
     * @param user The user, or <code>null</code>.
     * @param message The message.
     *
     * @throws IOException An error occurred writing the response.
     */
    protected void renderError(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @Nullable String user,
            @NotNull String message) throws IOException {
        LOG.error(message + ", user=" + user);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }

    /**
     * Reports an error to the client.
     *
     * @param request The request.
     * @param response The response.
     * @param user The user, or <code>null</code>.
     * @param message The message.
     * @param e The cause.
     *
     * @throws IOException An error occurred writing the response.
     */
    protected void renderError(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @Nullable String user,
            @NotNull String message, @NotNull Throwable e) throws IOException {
        LOG.error(message + ", user=" + user, e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }

    /**
     * Builds the view component of a view for a document, and sets up its context from the given entries.
     *
     * @param componentContext The context of the document.
     * @param viewId The view rendered.
     * @param portalSession The session of the user.
     * @param context The context entries given.
     *
     * @return The view component.
     *
     * @throws IOException The view cannot be found.
     */
    @NotNull
    public static ViewComponent setupViewComponent(@NotNull BaseComponentContext componentContext, @NotNull String viewId,
            @NotNull PortalSession portalSession, @NotNull Map<String, Object> context) throws IOException {
        View view;
        try {
            view = ModuleManager.getView(viewId);
        } catch (DefinitionNotFoundException e) {
            throw new IOException("View not found: " + viewId, e);
        }
        ViewComponent viewComponent = new BaseViewComponent.SimpleBuilder(view, portalSession.getContext()).build();
        setCustomTimestamp(portalSession, context, componentContext);
        componentContext.setViewComponent(viewComponent);
        ContextUtils.evaluateRuntimeValues(componentContext, context, componentContext.getContext());
        viewComponent.initContext(componentContext);
        // The document's context layer lies over the component's context as it was before initContext built it anew:
        // the entries the view's own context evaluated are taken into it.
        componentContext.getContext().putAll(viewComponent.getContext());
        return viewComponent;
    }

    /**
     * Sets the time the view is rendered at to the date the context gives as its reference time, if any.
     *
     * @param portalSession The session of the user.
     * @param context The context entries given.
     * @param componentContext The context of the document.
     */
    public static void setCustomTimestamp(@NotNull PortalSession portalSession, @NotNull Map<String, Object> context,
            @NotNull BaseComponentContext componentContext) {
        Object referenceTime = context.get(REFERENCE_TIME);
        if (referenceTime instanceof Date) {
            Calendar timestamp = Calendar.getInstance(portalSession.getTimeZone(), portalSession.getLocale());
            timestamp.setTime((Date) referenceTime);
            componentContext.setTimestamp(timestamp);
        }
    }

    /**
     * Sends a request to a running server and saves what it answers in a file; the client side of the servlets' mains.
     *
     * @param method The HTTP method.
     * @param url The address of the request.
     * @param body The body sent, or <code>null</code> or empty for none.
     * @param fileName The file the answer is saved in.
     */
    protected static void issueServletRequest(@NotNull String method, @NotNull String url, @Nullable String body, @NotNull String fileName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                try {
                    writer.write(body);
                } finally {
                    writer.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            OutputStream out = new FileOutputStream(new File(fileName));
            try {
                if (in != null) {
                    IOUtils.copy(in, out);
                }
            } finally {
                out.close();
                IOUtils.closeQuietly(in);
            }
            System.out.println(method + ' ' + url + " -> " + status + ", saved in " + fileName);
        } catch (IOException e) {
            System.err.println(method + ' ' + url + " failed: " + e);
        }
    }
}
