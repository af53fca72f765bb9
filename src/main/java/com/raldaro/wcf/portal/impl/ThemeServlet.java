package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.util.ServletUtils;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeResource;
import com.raldaro.wcf.core.theme.ThemeManager;
import com.raldaro.wcf.core.theme.ThemeResourceUtils;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.session.PortalSessionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * A servlet serving theme resources.
 */
public class ThemeServlet extends HttpServlet {
    @Override
    public void destroy() {
        // Perform theme manager cleanup when the servlet is being unloaded.
        ThemeManager.cleanup();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            throw new ServletException("The resource path was not specified");
        }

        if ("/command".equals(pathInfo)) {
            // Commands require a user session
            if (PortalSessionFactory.getPortalSession(request) == null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Execute the internal command given in the query string
            String command = request.getQueryString();
            ThemeManager.executeCommand(command);
            ServletOutputStream os = response.getOutputStream();
            String msg = "Command \"" + command + "\" executed.";
            os.write(msg.getBytes());
            return;
        }

        // Module resources require a user session
        if (ThemeResourceUtils.isModulePath(pathInfo)) {
            PortalSession portalSession = PortalSessionFactory.getPortalSession(request);
            if (portalSession == null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }

        // Get the ThemeResource being requested and the theme it corresponds to
        ThemeResource resource = ThemeResourceUtils.getThemeResource(pathInfo);
        Theme theme = resource.getTheme();

        // check if the browser has made a conditional request for an unchanged resource
        long timestamp = theme.getLastModified(resource);
        long request_stamp = request.getDateHeader("If-Modified-Since");
        if (request_stamp != -1L && request_stamp / 1000 == timestamp / 1000) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            ServletUtils.keepInCache(response);
            return;
        }

        // if the file exists, then send it up
        InputStream is = theme.getFile(resource);
        if (is != null) {
            if (timestamp == -1L) { // last modified was unknown; ask again after loading the file
                timestamp = theme.getLastModified(resource);
            }
            response.setDateHeader("Last-Modified", timestamp);
            ServletUtils.keepInCache(response);

            // Grab the MIME type for the resource, if provided
            String mimeType = getServletContext().getMimeType(pathInfo);
            if (mimeType != null) {
                response.setContentType(mimeType);
            }

            OutputStream os = response.getOutputStream();

            // Compress css files if the client accepts gzip
            if (pathInfo.endsWith(".css")) {
                String acceptEncoding = request.getHeader("Accept-Encoding");
                if (acceptEncoding != null && acceptEncoding.toLowerCase().contains("gzip")) {
                    response.setHeader("Content-Encoding", "gzip");
                    os = new GZIPOutputStream(os);
                }
            }

            try {
                IOUtils.copy(is, os);
            } finally {
                is.close();
            }
            os.close();
        }
        else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
