/*
 * Front servlet for portal page, fragment, task, history and i18n requests. process checks cases
 * in a fixed order: the history echo, the test exception and JavaScript error reporting run before
 * any session lookup; then a missing session ends the request with 410 for fragments or 403
 * otherwise; then held response data, localized strings, and finally a mapping from servlet path
 * to book and request type, after which a RequestProcessor runs through ServletUtils.doAs with the
 * portal session. GET and POST are handled the same way.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Frame;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.session.PortalSessionFactory;
import com.raldaro.forge.ui.web.ServletUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.PrivilegedExceptionAction;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Examines the request and dispatches it to the user's portal session.
 */
@SuppressWarnings("serial")
public class PortalServlet extends HttpServlet {
    /**
     * Path info under which data held back by a fragment request is fetched;
     * PortalServletActionContext points the Location header at /page plus this path.
     */
    public static final String BREAK_FLOW_DATA_PATH = "/breakFlowData";


private static final Log LOG = LogFactory.getLog(PortalServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        process(request, response);
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        process(request, response);
    }

    private static void process(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        // The history path echoes its path info as plain text with a current Last-Modified date
        // and keepInCache applied, without needing a session.
        if ("/history".equals(servletPath)) {
            response.setContentType("text/plain; charset=UTF-8");
            response.setDateHeader("Last-Modified", System.currentTimeMillis());
            ServletUtils.keepInCache(response);
            Writer writer = response.getWriter();
            writer.write(pathInfo);
            return;
        }

        // Checked on path info for any servlet path and before the session lookup, so these work
        // without a session.
        if("/exceptionTest".equals(pathInfo)) {
            throw new ServletException("Test Exception!!!");
        } else if("/jsError".equals(pathInfo)) {
            reportJavaScriptError(request);
            return;
        }

        PortalSession portalSession = PortalSessionFactory.getPortalSession(request);
        // Fragment requests without a session get 410 Gone and a localized expired-session text
        // instead of the 403 sent on all other paths, so the caller can tell an expired session
        // apart.
        if ("/fragment".equals(servletPath) && portalSession == null) {
            response.setStatus(HttpServletResponse.SC_GONE);
            response.setContentType("text/plain; charset=UTF-8");
            Writer writer = response.getWriter();
            String message = Constants.I18N.getHtmlString(request.getLocale(), "expiredSession");
            writer.write(message);
            return;
        }

        if (portalSession == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Now exit if this is the "/breakFlowData" path
        if ( BREAK_FLOW_DATA_PATH.equals(pathInfo)) {
            // The attribute is removed before sending, so the held data is delivered at most once;
            // with no data the response is left empty.
            ResponseData responseData = (ResponseData)portalSession.getAttribute("com.raldaro.wcf.portal.responseData");
            if ( responseData != null ) {
                portalSession.removeAttribute("com.raldaro.wcf.portal.responseData");
                responseData.send(response);
            }
            return;
        }

        // The locale is selected before the i18n lookup, which uses it.
        portalSession.selectLocale(request);
        if ("/i18n".equals(pathInfo)) {
            response.setContentType("text/plain; charset=UTF-8");
            // The base parameter gets .strings appended, so base=com.app.ui looks up the bundle
            // com.app.ui.strings.
            String base = request.getParameter("base") + ".strings";
            ResourceBundle bundle;
            try {
                bundle = ResourceBundle.getBundle(base, portalSession.getLocale());
            } catch (MissingResourceException e) {
                throw new ServletException("Can't find resource bundle with baseName " + base, e);
            }
            PrintWriter out = response.getWriter();
            // Without batch the single key's text is written raw; with batch every key becomes a
            // JSON member, e.g. key=a&key=b gives {"a":"...", "b":"..."}, with names and texts
            // escaped by escapeJava.
            if (request.getParameter("batch") == null) {
                out.write(getString(base, bundle, request.getParameter("key")));
            } else {
                // Generate output as JSON object.
                boolean first = true;
                out.append('{');
                for (String key : request.getParameterValues("key")) {
                    if (first) {
                        first = false;
                    } else {
                        out.append(", ");
                    }
                    out.append('"').append(StringEscapeUtils.escapeJava(key)).append("\":\"").append(StringEscapeUtils.escapeJava(getString(base, bundle, key))).append('"');
                }
                out.append('}');
            }
            return;
        }

        RequestType requestType;
        BookType bookType;
        // Remote, console and adapter paths select their own book as full pages; /fragment and
        // /task use the main book; /page uses the help book only when path info is /help; any
        // other path is an error.
        if (BookType.remote.path().equals(servletPath)) {
            requestType = RequestType.fullPage;
            bookType = BookType.remote;
        } else if (BookType.console.path().equals(servletPath)) {
            requestType = RequestType.fullPage;
            bookType = BookType.console;
        } else if (BookType.adapter.path().equals(servletPath)) {
            requestType = RequestType.fullPage;
            bookType = BookType.adapter;
        } else if ("/fragment".equals(servletPath)) {
            requestType = RequestType.fragment;
            bookType = BookType.main;
        } else if ("/page".equals(servletPath)) {
            requestType = RequestType.fullPage;
            bookType = "/help".equals(pathInfo) ? BookType.help : BookType.main;
        } else if ("/task".equals(servletPath)) {
            requestType = RequestType.task;
            bookType = BookType.main;
        } else {
            throw new ServletException("Unknown servlet path: " + servletPath);
        }
        final RequestProcessor processor = new RequestProcessor(request, response, portalSession, bookType, requestType);
        // processor.process runs inside a PrivilegedExceptionAction passed to ServletUtils.doAs
        // together with the portal session; the action has no result, so it returns null.
        ServletUtils.doAs(portalSession, new PrivilegedExceptionAction<Object>() {
            public Object run()
                throws Exception
            {
                processor.process();
                return null;
            }
        });
    }

    /**
     * A missing key is logged and returned as a marker instead of failing, e.g. key title becomes
     * ???title???.
     */
    private static String getString(String base, ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            LOG.error("Can't find key " + key + " in resource bundle " + base, e);
            return "???" + key + "???";
        }
    }

    /**
     * Builds a single warning line from the message, url, line and path parameters, adding the
     * user and the view or frame the error came from when a session exists, then the User-Agent
     * header.
     */
    private static void reportJavaScriptError(HttpServletRequest request) {
        String message = request.getParameter("message");
        String url = request.getParameter("url");
        String line = request.getParameter("line");
        String path = request.getParameter("path");
        StringBuilder sb = new StringBuilder(80);
        sb.append("JavaScript error \"").append(message).append("\" (").append(url).append(", line: ").append(line).append(")");
        PortalSession portalSession = PortalSessionFactory.getPortalSession(request);
        if (portalSession == null) {
            sb.append(" in path: ").append(path).append(". There is no user in the current session");
        } else {
            // The text after the last slash names the book, e.g. /page/main-1 gives book main-1; a
            // path whose only slash is the first character, or with none, skips the lookup and
            // logs the raw path.
            int i = path.lastIndexOf('/');
            String id = null;
            String kind = null;
            if (i > 0) {
                Book book = portalSession.getBook(path.substring(i+1));
                if (book instanceof FrameContainer) {
                    Frame frame = ((FrameContainer)book).getCurrentFrame();
                    // A history frame reports the view id of its current root component, any other
                    // frame its own id.
                    if (frame instanceof HistoryFrame) {
                        RootComponent rootComponent = ((HistoryFrame)frame).getCurrent();
                        if (rootComponent != null) {
                            id = rootComponent.getViewComponent().getViewId();
                            kind = "top level view";
                        }
                    } else if (frame != null) {
                        id = frame.getId();
                        kind = "frame";
                    }
                }
            }
            String user = portalSession.getUser();
            if (id == null) {
                sb.append(" in path: ").append(path).append(", user: ").append(user).append(". The top level view could not be determined");
            } else {
                sb.append(" in ").append(kind).append(": ").append(id).append(", user: ").append(user);
            }
        }
        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            sb.append(". The User-Agent header was not sent.");
        } else {
            sb.append(". User-Agent string: \"").append(userAgent).append("\".");
        }
        LOG.warn(sb.toString());
    }
}
