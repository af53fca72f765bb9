package com.raldaro.wcf.core.servlets;

import com.raldaro.wcf.core.util.ServletUtils;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Serves files from the module registered location.
 * <p/>
 * Path format <b>/module_id/resource</b> where
 * <ul>
 * <li><b>module_id</b> is a module ID
 * <li><b>resource</b> is a resource below the "public" directory in the persistence service
 * for the specified module.
 * </ul>
 */
public class ModuleServlet extends HttpServlet {

    private static final PersistenceService PERSISTENCE_SERVICE =
            Registry.getInstance(PersistenceService.class);

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // get the resource path
        String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
        if (pathInfo == null) {
            pathInfo = request.getPathInfo();
        }

        int slash;
        // The shortest valid path is "/a/b", which has 4 characters. The search for the second
        // slash starts at index 1 to skip the leading one.
        if (pathInfo == null || pathInfo.length() < 4 || (slash = pathInfo.indexOf('/', 1)) == -1) {
            throw new ServletException("The resource path was not specified or is not in the " +
                    "correct format, the expected format is /<module-id>/<resource-name>, found: " + pathInfo);
        }

        // get the modules group id and name for persistence
        String group = pathInfo.substring(1, slash);
        // For example, "/mod/img/x.png" gives group "mod" and name "public/img/x.png". The slash
        // is kept as the separator after "public".
        String name = "public" + pathInfo.substring(slash);

        // the resource must stay inside the module's public directory
        if (containsParentSegment(group) || containsParentSegment(name)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        try {
            // compare the time-stamp of the file with the one the browser has in its cache
            long timestamp = PERSISTENCE_SERVICE.getLastModifiedTime(group, name);
            long request_stamp = request.getDateHeader("If-Modified-Since");
            // getDateHeader returns -1 when the header is absent. The timestamp >= 0 check keeps an
            // unknown time from matching that -1. The header has whole-second precision, so a 304
            // needs a match to the second.
            if (timestamp >= 0 && request_stamp >= 0 && request_stamp / 1000 == timestamp / 1000) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }

            // get the data and determine the content type according to the mime type map
            // get the file input stream
            InputStream is = PERSISTENCE_SERVICE.get(group, name);

            // set the response data format.
            String contentType = getServletContext().getMimeType(name);
            if (contentType != null) {
                response.setContentType(contentType);
            }

            // stamp the time of the file to last-modified (so the
            // browser can cache)
            if (timestamp == -1L)
                timestamp = PERSISTENCE_SERVICE.getLastModifiedTime(group, name);

            response.setDateHeader("Last-Modified", timestamp);

            // allow the browser to cache files
            ServletUtils.keepInCache(response);

            // COPY the InputStream to the OutputStream
            ServletOutputStream os = response.getOutputStream();
            try {
                IOUtils.copy(is, os);
            } finally {
                is.close();
            }
            os.close();
        } catch (FileNotFoundException fnfex) {
            // no more details if the file cannot be found
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Splits on both '/' and '\', so "a\..\b" is caught as well. Only whole ".." segments match,
     * so a name like "a..b" is allowed.
     */
    private static boolean containsParentSegment(final String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }
}
