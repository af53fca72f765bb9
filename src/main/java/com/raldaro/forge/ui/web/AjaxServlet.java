package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Storable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.dragdrop.DragSource;
import com.raldaro.forge.ui.core.dragdrop.DropData;
import com.raldaro.forge.ui.core.dragdrop.DropOperation;
import com.raldaro.forge.ui.core.dragdrop.DropTarget;
import com.raldaro.forge.ui.core.dragdrop.UploadedFile;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.Size;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.util.JSON;
import com.raldaro.forge.ui.core.util.LocaleUtils;
import com.raldaro.forge.ui.core.util.TimerManager;
import com.raldaro.forge.ui.web.queue.Dispatcher;
import com.raldaro.forge.ui.web.queue.QueuedEnvironment;
import com.raldaro.forge.ui.web.useragent.Feature;
import com.raldaro.forge.ui.web.useragent.UserAgent;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.PrivilegedExceptionAction;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Servlet responsible for handling uncacheable requests for data to be displayed on the client, or for
 * operations which cause state changes on the server
 */
@WebServlet(asyncSupported = true, urlPatterns = { "/server/*", "/view/*" })
@MultipartConfig
public class AjaxServlet extends HttpServlet {
    /** Logger for this class. */
    private static final Log LOG = LogFactory.getLog(AjaxServlet.class);

    /** The XHTML content type. */
    private static final String CT_XHTML = "application/xhtml+xml; charset=UTF-8";

    /** The HTML content type. */
    private static final String CT_HTML = "text/html; charset=UTF-8";

    /** The text content type. */
    private static final String CT_TEXT = "text/plain; charset=UTF-8";

    /** The size of the image used for the iPad icon. */
    private static final Size IPAD_SIZE = new Size(72, 72);

    /** The simple view type definition. Cached after the first access. */
    private Type viewType;

    /**
     * The query string parameter used to prevent caching of static resources by the browser. null if caching of the
     * resources is allowed.
     */
    private String resourceParameter;

    /** @inheritDoc */
    @Override public void init(ServletConfig config) throws ServletException {
        if (config.getServletContext().getAttribute("prototype") == null) {
            resourceParameter = "?b=" + Long.toHexString(System.currentTimeMillis()); // Startup time, changes on each restart
        }
        ActionQueueImpl.setup();
    }

    /** @inheritDoc */
    @Override public void destroy() {
        TimerManager.shutdown();
        ActionQueueImpl.shutdown();
    }

    /** @inheritDoc */
    @Override protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final AuthContext authContext = AuthContextManager.getAuthContext(request);
        if ((authContext != null)) {
            ServletUtils.doAs(authContext, new PrivilegedExceptionAction<Object>() {
                /** @inheritDoc */
                @Override public Object run() throws Exception {
                    processGet(authContext, request, response);
                    return null;
                }
            });
        } else {
            response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
        }
    }

    /** @inheritDoc */
    @Override protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final AuthContext authContext = AuthContextManager.getAuthContext(request);
        if ("/jsError".equals(request.getPathInfo())) {
            reportJavaScriptError(authContext, request);
        } else if (authContext != null) {
            ServletUtils.doAs(authContext, new PrivilegedExceptionAction<Object>() {
                /** @inheritDoc */
                @Override public Object run() throws Exception {
                    processPost(authContext, request, response);
                    return null;
                }
            });
        } else {
            response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
        }
    }

    /**
     * Processes the GET request.
     * 
     * @param authContext The authentication context.
     * @param request The request.
     * @param response The response.
     * @throws ServletException on error.
     * @throws IOException on error.
     */
    protected void processGet(@NotNull final AuthContext authContext, @NotNull final HttpServletRequest request,
            @NotNull final HttpServletResponse response) throws ServletException, IOException {
        final String servletPath = request.getServletPath();
        final String pathInfo = request.getPathInfo();

        if ("/server".equals(servletPath)) {
            if (pathInfo == null) {
                writeIndex(request, response);
            } else if ("/events".equals(pathInfo)) {
                sendEvents(authContext, request);
            } else if ("/download".equals(pathInfo)) {
                download(request, response);
            } else {
                response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } else if ("/view".equals(servletPath)) {
            if (pathInfo != null) {
                displayView(authContext, request, response, pathInfo.substring(1));
            } else {
                response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } else {
            // this should never happen
            throw new IllegalStateException("Unknown servlet path: " + servletPath);
        }
    }

    /**
     * Processes the POST request.
     * 
     * @param authContext The authentication context.
     * @param request The request.
     * @param response The response.
     * @throws ServletException on error.
     * @throws IOException on error.
     */
    protected void processPost(@NotNull final AuthContext authContext, @NotNull final HttpServletRequest request,
            @NotNull final HttpServletResponse response) throws ServletException, IOException {
        final String servletPath = request.getServletPath();
        final String pathInfo = request.getPathInfo();

        if ("/server".equals(servletPath)) {
            if (pathInfo == null) {
                writeIndex(request, response);
            } else if ("/root".equals(pathInfo)) {
                renderRoot(request, response);
            } else if ("/action".equals(pathInfo)) {
                handleAction(request, response);
            } else if ("/drop".equals(pathInfo)) {
                handleDrop(request, response);
            } else if ("/dragEnd".equals(pathInfo)) {
                handleDragEnd(request, response);
            } else {
                response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } else {
            // this should never happen
            throw new IllegalStateException("Unknown servlet path: " + servletPath);
        }
    }

    /**
     * Creates the suspended connection instance to use for transmitting events to the client.
     * 
     * @param session The session.
     * @param context The asynchronous context of the current request.
     * @param request The request.
     * @return The connection instance.
     * @throws IOException Creating the connection failed.
     */
    @NotNull protected Connection createConnection(@NotNull final Session session, @NotNull final HttpServletRequest request,
            @NotNull final AsyncContext context) throws IOException {
        return new LongPollConnection(session, context);
    }

    /**
     * Writes the index page for the web application.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Writing the response failed.
     */
    private void writeIndex(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Storable settings = ServletUtils.getSettings();
        assert settings != null : "Application settings not found";
        final String title = (String) settings.get("title");
        assert title != null : "The application title is missing";

        final UserAgent userAgent = UserAgent.detect(request.getHeader("User-Agent"));
        final boolean ipad = userAgent == UserAgent.ipad;
        final boolean xhtml = userAgent.supports(Feature.xhtml);
        response.setContentType(xhtml ? CT_XHTML : CT_HTML);
        final PrintWriter out = response.getWriter();
        if (xhtml) {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        } else {
            out.append("<!DOCTYPE html>\n<html>");
        }
        final String controllerType = ipad ? "ipad" : "mouse";
        final List<String> scripts = new ArrayList<String>(Arrays.asList("stream", "script", "timelineBar", "controllers", "chart", "table", "largeTable", "treeTable",
                "topology", "layoutEditor"));
        scripts.add("controllers-" + controllerType);
        scripts.addAll(Arrays.asList("chart-controller", "domainViewer-controller", "table-controller", "largeTable-controller", "topology-controller"));
        scripts.add("largeTable-controller-" + controllerType);
        scripts.add("treeTable-controller");
        scripts.add("treeTable-controller-" + controllerType);
        scripts.add("domainViewer-controller-" + controllerType);
        scripts.add("chart-controller-" + controllerType);
        scripts.add("topology-controller-" + controllerType);
        out.append("<head><title>");
        StringEscapeUtils.escapeHtml(out, title);
        out.append("</title>");

        if (userAgent == UserAgent.ie9) {
            out.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=9\"/>");
        }

        out.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css");
        if (resourceParameter != null) {
            out.append(resourceParameter);
        }
        out.append("\"/>");

        if (ipad) {
            final Image image = (Image) settings.get("iOSIcon");
            if ((image != null) && image.getSizes().contains(IPAD_SIZE)) {
                out.append("<link rel=\"apple-touch-icon\" sizes=\"72x72\" href=\"rsc/").append(image.getNamespace().getResolvablePath()).append('/')
                        .append(image.getImagePath(IPAD_SIZE)).append("\"/>");
            }
            out.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\"/><meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=1, user-scalable=no\"/>");
        }
        for (String script : scripts) {
            out.append("<script type=\"text/javascript\" src=\"scripts/").append(script).append(".js");
            if (resourceParameter != null) {
                out.append(resourceParameter);
            }
            out.append("\"></script>");
        }
        out.append("</head><body></body></html>");
    }

    /**
     * Opens a long-poll connection.
     * 
     * @param authContext The authentication context.
     * @param request The HTTP request.
     * @throws IOException Establishing the connection failed.
     */
    private void sendEvents(@NotNull final AuthContext authContext, @NotNull final HttpServletRequest request) throws IOException {
        final String id = request.getParameter("id");
        Session session = id == null ? null : Session.getInstance(id);
        if (session == null) {
            // No session (first connection), create a new one
            session = new Session(authContext, ServletUtils.getInitialViewDefinition());
        }
        session.updateCachedLocales(ServletUtils.getLocales(request));

        final AsyncContext context = request.startAsync();
        context.setTimeout(Long.MAX_VALUE);
        try {
            final Connection connection = createConnection(session, request, context);
            session.connect(connection, request.getParameter("reconnect") == null);
        } catch (IOException e) {
            context.complete();
        }
    }

    /**
     * Sends a downloadable entity.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Error writing the response.
     */
    private static void download(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) throws IOException {
        final String id = request.getParameter("id");
        final Session session = id == null ? null : Session.getInstance(id);
        if (session == null) {
            response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
        } else {
            session.sendDownloadData(response);
        }
    }

    /**
     * Displays a view in a new session.
     * 
     * @param authContext The authentication context.
     * @param request The request.
     * @param response The response.
     * @param name The view name.
     * @throws IOException Error writing the response.
     */
    private void displayView(@NotNull final AuthContext authContext, @NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response,
            @NotNull final String name) throws IOException {
        if (viewType == null) {
            viewType = NamespaceLoader.getType("View").getType();
        }

        final Resolvable object = (Resolvable) NameRegistry.getObject(name);
        if ((object == null) || !viewType.isAssignableFrom(object.getType())) {
            response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
        } else {
            final Session session = new Session(authContext, (Type) object);
            response.setContentType(CT_HTML);
            final PrintWriter out = response.getWriter();
            out.append("<html><head><script type=\"text/javascript\">window.name = '").append(session.getId()).append("'; location.replace('").append(
                    request.getContextPath()).append("/server');</script></head></html>");
        }
    }

    /**
     * Renders the root object.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Error writing the response.
     */
    private static void renderRoot(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String id = request.getHeader("X-Session");
        final Session session = Session.getInstance(id);
        if (session != null) {
            QueuedEnvironment.getQueue().append(session.getQueue(), Collections.singletonList(new RootEntry(session, request)));
        } else {
            sendSessionNotFound(request, response);
        }
    }

    /**
     * Handles an action request.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Error writing the response.
     * @throws ServletException Error decoding the request input stream.
     */
    @SuppressWarnings("unchecked")
    private static void handleAction(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        final String id = request.getHeader("X-Session");
        final Session session = Session.getInstance(id);
        if (session != null) {
            try {
                final Object args = JSON.decode(request.getReader());
                if (!(args instanceof Map)) {
                    response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                } else {
                    final Map<?, ?> argsMap = (Map<?, ?>) args;
                    final String path = (String) argsMap.get("path");
                    final String name = (String) argsMap.get("action");
                    if ((path == null) || (name == null)) {
                        response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                    } else {
                        final Object child = ServletUtils.getChild(session, path);
                        if (child != null) {
                            final Method method = ServletUtils.getHandler(name, child);
                            if (method != null) {
                                QueuedEnvironment.getQueue().append(session.getQueue(),
                                        Collections.singletonList(new ActionEntry(method, child, argsMap.get("args"), buildEnvironment(session, request, new DataDispatcher(
                                                session)))));
                            } else {
                                LOG.warn("Method " + name + " not found in child " + path);
                                response.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Method not found: " + name);
                            }
                        } else {
                            response.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Child Not Found: " + path);
                        }
                    }
                }
            } catch (ParseException e) {
                throw new ServletException("Error decoding input", e);
            }
        } else {
            sendSessionNotFound(request, response);
        }
    }

    /**
     * Handles a drop request.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Error writing the response.
     * @throws ServletException Error decoding the request input stream.
     */
    private static void handleDrop(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) throws IOException, ServletException {
        final String sessionId = request.getHeader("X-Session");
        final Session session = Session.getInstance(sessionId);
        if (session != null) {
            final String path = request.getHeader("X-Path");
            if (path != null) {
                final Object child = ServletUtils.getChild(session, path);
                if (child instanceof DropTarget) {
                    final DropData data = buildDropData(child, request);
                    QueuedEnvironment.getQueue().append(session.getQueue(),
                            Collections.singletonList(new DropEntry((DropTarget) child, data, buildEnvironment(session, request, new DropDataDispatcher(session,
                                    data)))));
                } else if (child == null) {
                    response.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Child Not Found: " + path);
                } else {
                    LOG.warn("Child " + path + " is not a drop target");
                    response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                }
            } else {
                response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            }
        } else {
            sendSessionNotFound(request, response);
        }
    }

    /**
     * Handles a drag end request.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Error writing the response.
     * @throws ServletException Error decoding the request input stream.
     */
    @SuppressWarnings("unchecked")
    private static void handleDragEnd(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) throws IOException, ServletException {
        final String sessionId = request.getHeader("X-Session");
        final Session session = Session.getInstance(sessionId);
        if (session != null) {
            try {
                final Object args = JSON.decode(request.getReader());
                if (!(args instanceof Map)) {
                    response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                } else {
                    final Map<?, ?> argsMap = (Map<?, ?>) args;
                    final String path = (String) argsMap.get("path");
                    final String operation = (String) argsMap.get("operation");
                    if ((path == null) || (operation == null)) {
                        response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                    } else {
                        final Object child = ServletUtils.getChild(session, path);
                        if (child instanceof DragSource) {
                            QueuedEnvironment.getQueue().append(session.getQueue(),
                                    Collections.singletonList(new DragEndEntry((DragSource) child, DropOperation.valueOf(operation.toUpperCase()), buildEnvironment(session,
                                            request, new DataDispatcher(session)))));
                        } else if (child == null) {
                            response.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Child Not Found: " + path);
                        } else {
                            LOG.warn("Child " + path + " is not a drag source");
                            response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                }
            } catch (ParseException e) {
                throw new ServletException("Error decoding input", e);
            }
        } else {
            sendSessionNotFound(request, response);
        }
    }

    /**
     * Reports an uncaught error on the client browser.
     * 
     * @param authContext The authentication context or null if there is no valid user in the current request.
     * @param request The request.
     */
    private static void reportJavaScriptError(@Nullable final AuthContext authContext, @NotNull final HttpServletRequest request) {
        final String message = request.getParameter("message");
        final String url = request.getParameter("url");
        final String line = request.getParameter("line");
        final StringBuilder sb = new StringBuilder(80);
        sb.append("JavaScript error \"").append(message).append("\" (").append(url).append(", line: ").append(line).append(")");
        if (authContext == null) {
            sb.append(". There is no user in the current session");
        } else {
            final String user = authContext.getUser();
            final String sessionId = request.getHeader("X-Session");
            final Session session = sessionId == null ? null : Session.getInstance(sessionId);
            if (session == null) {
                sb.append(", user: ").append(user).append(". The top level view could not be determined");
            } else {
                sb.append(" in view: ").append(session.getMainView().getType().getResolvablePath()).append(", user: ").append(user);
            }
        }
        final String userAgentString = request.getHeader("User-Agent");
        if (userAgentString == null) {
            sb.append(". The User-Agent header was not sent.");
        } else {
            sb.append(". User-Agent string: \"").append(userAgentString).append("\".");
        }
        LOG.warn(sb.toString());
    }

    /**
     * Sends a response indicating that the runtime session identified by the request is no longer valid.
     * 
     * @param request The request.
     * @param response The response.
     * @throws IOException Error writing the response.
     */
    private static void sendSessionNotFound(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        response.setContentType(CT_TEXT);
        final Locale locale = LocaleUtils.selectSupported(ServletUtils.getLocales(request));
        response.getWriter().write(Constants.I18N.getString(locale, "sessionNotFound"));
    }

    /**
     * Builds a drop data object from the request using information extracted from the request headers and content.
     * 
     * @param target The event target object.
     * @param request The request.
     * @return The drop data.
     * @throws IOException Cannot read data from the request.
     * @throws ServletException Could not parse the input stream.
     */
    @NotNull private static DropData buildDropData(@NotNull final Object target, @NotNull final HttpServletRequest request) throws IOException, ServletException {
        final DropOperation operation = DropOperation.valueOf(request.getHeader("X-Operation").toUpperCase());
        final String contentType = request.getContentType();
        if (contentType.startsWith("multipart/form-data")) {
            final Collection<Part> parts = request.getParts();
            final Collection<UploadedFileImpl> list = new ArrayDataList<UploadedFileImpl>(UploadedFile.UPLOADED_FILE_LIST_TYPE, parts.size());
            for (Part part : parts) {
                list.add(new UploadedFileImpl(part));
            }
            return new FileDropDataImpl(list, operation, false);
        } else {
            return ServletUtils.buildDropData(target, operation, contentType, request.getReader());
        }
    }

    /**
     * Creates a new execution environment for the current call.
     * 
     * @param session The session under which the call is performed.
     * @param request The request.
     * @param dispatcher The dispatcher to use.
     * @return The execution environment.
     */
    @NotNull private static QueuedEnvironment buildEnvironment(@NotNull final Session session, @NotNull final HttpServletRequest request,
            @NotNull final Dispatcher dispatcher) {
        return new QueuedEnvironment(session.getQueue(), session.createInteractiveRuntimeContext(ServletUtils.getLocales(request)), dispatcher, 3);
    }

    /**
     * The queued call to send a refreshed and re-rendered root object to the client.
     */
    private static class RootEntry extends BaseEntry {
        /** The runtime session for session to call. */
        @NotNull private final Session session;

        /**
         * Creates a new call.
         * 
         * @param session The runtime session for session to call.
         * @param request The request.
         */
        private RootEntry(@NotNull final Session session, @NotNull final HttpServletRequest request) {
            super(buildEnvironment(session, request, new RootDataDispatcher(session)));
            this.session = session;
        }

        /** @inheritDoc */
        @Override public void execute() {
            session.repaintAll();
        }

        /** @inheritDoc */
        @Override public String toString() {
            return "Root";
        }
    }
}
