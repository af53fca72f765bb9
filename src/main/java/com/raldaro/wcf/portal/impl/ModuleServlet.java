/*
 * Serves module resources from the persistence service. A path of the form
 * /<module-id>/<resource-name> is mapped to the group module-id and the name
 * "public/<resource-name>". A conditional request gets 304 when the stored time matches
 * If-Modified-Since to the second. Otherwise the resource is streamed with its MIME type, a
 * Last-Modified header and caching headers. A FileNotFoundException becomes 404, and a malformed
 * or missing path raises ServletException.
 */
package com.raldaro.wcf.portal.impl;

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

public class ModuleServlet extends HttpServlet {

    /**
     * Looked up once, when the class is initialized, and shared by all requests.
     */
    private static final PersistenceService PERSISTENCE_SERVICE =
            Registry.getInstance(PersistenceService.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // When the servlet is reached through an include, getPathInfo reports the including
        // request's path, so the include attribute takes precedence.
        String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
        if (pathInfo == null) {
            pathInfo = request.getPathInfo();
        }
        if (pathInfo != null) {

            int slash;
            // Example: "/m/x.css" gives slash = 2, group "m" and name "public/x.css". A path
            // shorter than 4 characters, or one without a second slash, is rejected.
            if (pathInfo.length() < 4 || (slash = pathInfo.indexOf('/', 1)) == -1) {
                throw new ServletException("The resource path was not specified or is not in the correct format, the " +
                        "expected format is /<module-id>/<resource-name>, found: " + pathInfo);
            }
            final String group = pathInfo.substring(1, slash);
            final String name = "public" + pathInfo.substring(slash);

            try {
                long timestamp = PERSISTENCE_SERVICE.getLastModifiedTime(group, name);
                // getDateHeader returns -1 when the header is absent. The timestamp >= 0 check keeps
                // an unknown time from matching that -1. The header has whole-second precision, so
                // a 304 needs a match to the second.
                long request_stamp = request.getDateHeader("If-Modified-Since");
                if (timestamp >= 0 && request_stamp >= 0 && request_stamp / 1000 == timestamp / 1000) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }

                final InputStream is = PERSISTENCE_SERVICE.get(group, name);
                // The MIME type comes from the servlet container's mapping of the name's
                // extension. When there is no mapping, no content type is set.
                final String contentType = getServletContext().getMimeType(name);
                if (contentType != null) {
                    response.setContentType(contentType);
                }

                if (timestamp == -1) {
                    // LastModifiedTime not found on getLastModifiedTime only found on get
                    timestamp = PERSISTENCE_SERVICE.getLastModifiedTime(group, name);
                }

                response.setDateHeader("Last-Modified", timestamp);

                ServletUtils.keepInCache(response);

                final ServletOutputStream os = response.getOutputStream();
                try {
                    IOUtils.copy(is, os);
                } finally {
                    // The input is closed even when the copy fails. The output stream is closed
                    // only after a successful copy.
                    is.close();
                }
                os.close();
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException is turned into 404. Other IOExceptions propagate to
                // the container.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } else {
            throw new ServletException("The resource path was not specified or is not in the correct format, the " +
                    "expected format is /<module-id>/<resource-name>, found: " + pathInfo);
        }
    }
}
