package com.raldaro.wcf.core.servlets;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.ServletUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves component resources.
 * <p/>
 * Resources must be stored in a "web" directory, for example:
 * <ul>
 * <li><b>/component/id/web/resource</b> where <b>resource</b> is a resource
 * inside the given component.
 * </ul>
 */
public class ResourceServlet extends HttpServlet {

    private static final Log LOG = LogFactory.getLog(ResourceServlet.class);

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // get the resource path
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            LOG.warn("The resource path was not specified");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // directory "web" is made part of the resource path
        final int webIndex = pathInfo.indexOf("/web/");
        if (webIndex == -1) {
            LOG.warn("Requested resource " + pathInfo + " should be stored in the public directory 'web'");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // create the path of the resource to match against resource lists
        String path = "META-INF/wcf-metadata" + pathInfo;

        // locate the resource
        Resource res;
        if (pathInfo.startsWith("/component/")) {
            if (webIndex < 11) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // resolve the component id from the rest of the path
            final String id = pathInfo.substring(11, webIndex).replace('/', '.');
            final ComponentInfo info = ComponentManager.getViewComponentInfo(id);
            if (info != null) {
                // A known component is searched only in its own class loader's class path. An
                // unknown id falls back to the default search.
                res = Resource.firstMatching(path, Resource.getClassPathFiles(info.getClassLoader()));
            } else {
                res = Resource.firstMatching(path);
            }
        } else {
            res = Resource.firstMatching(path);
        }

        // no resource found in any path
        if (res == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // compare the time-stamp of the file with the one the browser has in its cache
        long timestamp = res.getModifiedTime();
        long rqStamp = request.getDateHeader("If-Modified-Since");
        // getDateHeader returns -1 when the header is absent, so a missing header never counts as
        // a match. The header has whole-second precision, so a match is to the second.
        if (rqStamp != -1 && rqStamp / 1000 == timestamp / 1000) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            // The 304 response repeats the cache headers so the browser keeps using its cached
            // copy.
            ServletUtils.keepInCache(response);
            return;
        }

        // get the data and determine the content type according to the mime type map
        InputStream is = res.getInputStream();

        // file not found
        if (is == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // set the response data format.
        String mimeType = getServletContext().getMimeType(pathInfo);
        if (mimeType != null) {
            response.setContentType(mimeType);
        }

        // stamp the time of the file to last-modified (so the browser can cache)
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
    }

}
