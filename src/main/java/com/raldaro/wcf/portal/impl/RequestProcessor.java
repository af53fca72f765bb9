package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.DragSource;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.util.ServletUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.ConnectionHandler;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.SelectingContainer;
import com.raldaro.wcf.portal.ServerEvent;
import com.raldaro.wcf.portal.impl.connections.ShortPollConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves one request of the portal servlet. The path names a book and a component in it ("/book/frame/..."):
 * <ul>
 * <li>a full page request renders the book, after selecting the components the path names (a request without a book gets a new
 * book of the servlet's type and is sent to it, the path then naming the frame, e.g. /page/system:sample.3);</li>
 * <li>a fragment request runs the component's action named by the "_action" parameter, if any, then renders the part the action
 * asked for, or the "_part" parameter's (by default "default"), of the component at the path the action returned, or at the
 * request's;</li>
 * <li>a component's action URL, its path followed by ".act" (as the page's scripts and forms post it), runs the component's
 * action, the one the "_action" parameter names or, without it, the component's default one; a full page request then
 * renders the book;</li>
 * <li>a task request runs the action of the task the path names.</li>
 * </ul>
 * The component an item is dragged from to the one whose action takes the drop is named by its path in the "_dragSource"
 * parameter.
 */
class RequestProcessor {

    /** The name of the session attribute that holds data an action answered with, until the client fetches it. */
    static final String RESPONSE_DATA_ATTRIBUTE = "com.raldaro.wcf.portal.responseData";

    /** The request parameter that names the action. */
    private static final String ACTION_PARAMETER = "_action";

    /** The request parameter that names the part rendered. */
    private static final String PART_PARAMETER = "_part";

    /** The part of a book that answers the events posted to the page since its last poll (the page's heartbeat). */
    private static final String EVENTS_PART = "events";

    /** The request parameter that asks for the print format. */
    private static final String PRINT_PARAMETER = "_pfmt";

    /** The request parameter that names the path of the component an item is dragged from. */
    private static final String DRAG_SOURCE_PARAMETER = "_dragSource";

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final PortalSession portalSession;
    private final BookType bookType;
    private final RequestType requestType;
    private ViewComponent targetViewComponent;
    private boolean actionPath;

    /**
     * Constructs the processor of a request.
     *
     * @param request The request.
     * @param response The response.
     * @param portalSession The session of the user.
     * @param bookType The type of book the servlet serves.
     * @param requestType The kind of request.
     */
    RequestProcessor(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull PortalSession portalSession,
            @NotNull BookType bookType, @NotNull RequestType requestType) {
        this.request = request;
        this.response = response;
        this.portalSession = portalSession;
        this.bookType = bookType;
        this.requestType = requestType;
    }

    /**
     * Serves the request.
     *
     * @throws IOException An error occurred writing the response.
     */
    void process() throws IOException {
        String[] path = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), '/');
        if (requestType == RequestType.task) {
            processTask(path);
            return;
        }
        actionPath = path.length > 1 && path[path.length - 1].endsWith(Constants.ACTION_SUFFIX);
        if (actionPath) {
            path[path.length - 1] = StringUtils.removeEnd(path[path.length - 1], Constants.ACTION_SUFFIX);
        }
        Book book = path.length == 0 ? null : portalSession.getBook(path[0]);
        if (book == null) {
            if (requestType == RequestType.fragment) {
                response.sendError(HttpServletResponse.SC_GONE);
            } else {
                Book created = portalSession.createBook(bookType);
                response.sendRedirect(request.getContextPath() + request.getServletPath() + created.getPath() + (path.length == 0 ? "" : '/' + StringUtils.join(path, '/')));
            }
            return;
        }
        if (requestType == RequestType.fragment && path.length == 1 && EVENTS_PART.equals(request.getParameter(PART_PARAMETER))
                && book instanceof ConnectionHandler) {
            processEvents((ConnectionHandler) book);
            return;
        }
        Map<String, FileItem> fileItems = ServletUtils.parseMultiPartRequest(request);
        List<String> errors = new ArrayList<String>();
        try {
            if (requestType == RequestType.fullPage) {
                processFullPage(book, path, errors, fileItems);
            } else {
                processFragment(book, path, errors, fileItems);
            }
        } finally {
            ContextManager.clearContext();
        }
    }

    private void processFullPage(Book book, String[] path, List<String> errors, Map<String, FileItem> fileItems) throws IOException {
        // The components the path names are selected in turn, so the page shows them.
        Component c = book;
        for (int i = 1; i < path.length && c instanceof Container; i++) {
            Container container = (Container) c;
            c = container.getComponent(path[i]);
            if (container instanceof SelectingContainer) {
                ((SelectingContainer) container).selectComponent(c);
            }
        }
        Component target = actionPath ? findComponent(book, path) : null;
        if (target != null) {
            PortalServletActionContext actionContext = createActionContext(book, null, errors, fileItems);
            target.processAction(actionContext, actionContext.getParameter(ACTION_PARAMETER));
            if (response.isCommitted()) {
                return;
            }
        }
        // The render context is the request's component context (ContextManager) while the views prepare and render.
        PortalServletRenderContext renderContext = new PortalServletRenderContext(request, response, portalSession, book, null, null, 0,
                errors, false, request.getParameter(PRINT_PARAMETER) != null, fileItems);
        ContextManager.setContext(renderContext);
        book.prepareForRender();
        response.setContentType("text/html; charset=UTF-8");
        ServletUtils.disableCache(response);
        book.render(renderContext);
    }

    private void processFragment(Book book, String[] path, List<String> errors, Map<String, FileItem> fileItems) throws IOException {
        DragSource dragSource = findDragSource(book);
        Component target = findComponent(book, path);
        if (target == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String part = request.getParameter(PART_PARAMETER);
        Object[] arguments = null;
        Calendar timestamp = null;
        String action = request.getParameter(ACTION_PARAMETER);
        if (action != null || actionPath) {
            PortalServletActionContext actionContext = createActionContext(book, dragSource, errors, fileItems);
            String renderPath = target.processAction(actionContext, actionContext.getParameter(ACTION_PARAMETER));
            ResponseData responseData = actionContext.getResponseData();
            if (responseData != null) {
                portalSession.setAttribute(RESPONSE_DATA_ATTRIBUTE, responseData);
                return;
            }
            if (renderPath == null || response.isCommitted()) {
                // An action that answered itself (a warning: 409 and its text) keeps its answer.
                if (!response.isCommitted() && response.getStatus() == HttpServletResponse.SC_OK) {
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
                return;
            }
            target = findComponent(book, StringUtils.split(StringUtils.substringBefore(renderPath, "?"), '/'));
            if (target == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            part = actionContext.getPart();
            arguments = actionContext.getPartArguments();
            timestamp = actionContext.getTimestamp();
        }
        response.setContentType("text/html; charset=UTF-8");
        ServletUtils.disableCache(response);
        PortalServletRenderContext renderContext = new PortalServletRenderContext(request, response, portalSession, book, timestamp,
                targetViewComponent, 0, errors, false, false, fileItems);
        ContextManager.setContext(renderContext);
        target.renderFragment(renderContext, part == null ? Constants.DEFAULT_PART : part, arguments);
    }

    /**
     * Creates the context of a component's action, for the view component of the target found last (targetViewComponent), and
     * makes it the request's component context.
     */
    @NotNull
    private PortalServletActionContext createActionContext(@NotNull Book book, @Nullable DragSource dragSource, @NotNull List<String> errors,
            @Nullable Map<String, FileItem> fileItems) {
        PortalServletActionContext actionContext = new PortalServletActionContext(request, response, portalSession, book,
                targetViewComponent, 0, dragSource, false, errors, fileItems);
        ContextManager.setContext(actionContext);
        return actionContext;
    }

    /**
     * Finds the component the request's "_dragSource" parameter names by its path, if it is a drag source.
     *
     * @return The drag source, or <code>null</code> when the request names none.
     */
    @Nullable
    private DragSource findDragSource(@NotNull Book book) {
        String source = request.getParameter(DRAG_SOURCE_PARAMETER);
        Component c = source == null ? null : findComponent(book, StringUtils.split(source, '/'));
        return c instanceof DragSource ? (DragSource) c : null;
    }

    /**
     * Finds the component at the path, from the book it starts with, and keeps the view component of the last delegate or root
     * component on the path (targetViewComponent), whose context the component's action and rendering read.
     *
     * @return The component, or <code>null</code> when the path names none.
     */
    @Nullable
    private Component findComponent(@NotNull Book book, @NotNull String[] path) {
        if (path.length == 0 || !path[0].equals(book.getId())) {
            Book other = path.length == 0 ? null : portalSession.getBook(path[0]);
            if (other == null) {
                return null;
            }
            book = other;
        }
        Component c = book;
        targetViewComponent = null;
        for (int i = 1; i < path.length; i++) {
            if (!(c instanceof Container)) {
                return null;
            }
            c = ((Container) c).getComponent(path[i]);
            if (c instanceof AjaxDelegate) {
                targetViewComponent = ((AjaxDelegate) c).getViewComponent();
            } else if (c instanceof RootComponent) {
                targetViewComponent = ((RootComponent) c).getViewComponent();
            }
        }
        return c;
    }

    /**
     * Answers the page's poll of its book's events (the heartbeat's "events" part): a JSON array of the events posted since
     * the last poll ({"event": NAME, "data": ...}), empty when there are none. The poll is the book's connection while it is
     * answered.
     */
    private void processEvents(@NotNull ConnectionHandler handler) throws IOException {
        ServletUtils.disableCache(response);
        PollConnection connection = new PollConnection(handler, response);
        handler.setConnection(connection);
        connection.sendAll(new ArrayList<ServerEvent>());
    }

    /**
     * One poll's short-poll connection: the first send writes the events and ends it; later events wait for the next
     * poll.
     */
    private static final class PollConnection extends ShortPollConnection {
        private boolean done;

        PollConnection(@NotNull ConnectionHandler handler, @NotNull HttpServletResponse response) throws IOException {
            super(handler, response);
        }

        @Override
        public boolean send(@NotNull ServerEvent event) {
            List<ServerEvent> events = new ArrayList<ServerEvent>();
            events.add(event);
            return write(events);
        }

        @Override
        public void sendAll(@NotNull List<ServerEvent> events) {
            write(events);
        }

        private boolean write(@NotNull List<ServerEvent> events) {
            synchronized (this) {
                if (done) {
                    return false;
                }
                done = true;
            }
            super.sendAll(events);
            return true;
        }

        @Override
        public void close() {
            // The response ends with the request.
        }
    }

    private void processTask(String[] path) throws IOException {
        TaskComponent task = path.length == 0 ? null : portalSession.getTaskComponent(path[0]);
        if (task == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Book book = portalSession.createBook(bookType);
        List<String> errors = new ArrayList<String>();
        PortalServletActionContext actionContext = new PortalServletActionContext(request, response, portalSession, book, null, 0, null, false,
                errors, ServletUtils.parseMultiPartRequest(request));
        // No view calls the task: its context is the session's, with its inputs from the request's parameters, then its own entries.
        Context context = new HierarchicalMap(portalSession.getContext());
        for (String key : task.getTask().getContextInputs().keySet()) {
            if (request.getParameter(key) != null) {
                context.put(key, request.getParameter(key));
            }
        }
        actionContext.setContext(context);
        ContextManager.setContext(actionContext);
        String action;
        try {
            ContextUtils.evaluateRuntimeValues(actionContext, task.getTask().getContext(), context);
            action = task.handleAction(actionContext);
        } finally {
            ContextManager.clearContext();
        }
        // The answer is the task's output, else its failure, else the action of its flow that follows (none when the flow breaks).
        ResponseData responseData = actionContext.getResponseData();
        if (responseData != null) {
            responseData.send(response);
        } else if (!errors.isEmpty()) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, StringUtils.join(errors, '\n'));
        } else if (action == null || TaskComponent.BREAK_FLOW.equals(action)) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().print(action);
        }
    }
}
