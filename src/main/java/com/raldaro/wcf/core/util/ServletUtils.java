/*
 * Static helpers for servlet code: finding a resource URL's last-modified time, setting response
 * headers that turn HTTP caching off or allow a one-day cache, and collecting the parts of a
 * multipart request by field name.
 */
package com.raldaro.wcf.core.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServletUtils {
    private static final Log LOG = LogFactory.getLog(ServletUtils.class);

    private ServletUtils() {
        
    }

    /**
     * Get the last time the resource associated with the supplied <code>URL</code> was modified.
     * @param url The URL
     * @return The last modified time
     */
    public static long getModifiedTime(URL url) {
        // Fallback used on every failure path, so callers always get a time: the current time
        // truncated to whole seconds, e.g. 1234567 ms becomes 1234000.
        long current_seconds = (System.currentTimeMillis() / 1000) * 1000;

        URLConnection conn;
        try {
            conn = url.openConnection();
        } catch (IOException ioe) {
            LOG.warn("Error opening resource URL.", ioe);
            return current_seconds;
        }

        // A JAR entry carries its own time; -1 means the entry has none.
        if (conn instanceof JarURLConnection) {
            JarURLConnection jar_conn = (JarURLConnection)conn;

            try {
                JarEntry entry = jar_conn.getJarEntry();

                long time = entry.getTime();
                if (time != -1) {
                    return time;
                } else {
                    LOG.warn("JAR entry does not contain modified time: " + url.toString());
                    return current_seconds;
                }
            } catch (IOException ioe) {
                LOG.warn("Error loading last-modified time from JAR entry", ioe);
                return current_seconds;
            }
        } else {
            // Any other connection is treated as a file path; File.lastModified returns 0 when the
            // file doesn't exist.
            return new File(url.getFile()).lastModified();
        }
    }

    @SuppressWarnings({"HardCodedStringLiteral"})
    public static void disableCache(HttpServletResponse response) {
        // A past Expires date together with no-store and no-cache makes clients fetch again
        // instead of reusing a copy.
        response.setHeader("Expires", "Tue, 01 Jan 1980 00:00:00 GMT");
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        // addHeader appends a second Cache-Control value rather than replacing the first.
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
    }

    @SuppressWarnings({"HardCodedStringLiteral"})
    public static void keepInCache(HttpServletResponse response) {
        // Milliseconds for Expires; max-age needs seconds, so 86400000 / 1000 gives 86400.
        final int ONE_DAY = 1000 * 60 * 60 * 24;
        response.setDateHeader("Expires", System.currentTimeMillis() + ONE_DAY);
        response.setHeader("Cache-Control", "max-age=" + (ONE_DAY / 1000));
    }

    @SuppressWarnings({"ReuseOfLocalVariable", "TypeMayBeWeakened"})
    @Nullable
    public static Map<String, FileItem> parseMultiPartRequest(@NotNull HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/")) {
            // The factory is used with its default settings.
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            try {
                List list = upload.parseRequest(new ServletRequestContext(request));
                Map<String, FileItem> fileItems = new HashMap<String, FileItem>();
                for (Object o : list) {
                    FileItem fi = (FileItem)o;
                    fileItems.put(fi.getFieldName(), fi);
                }
                return fileItems;
            } catch (FileUploadException e) {
                LOG.error("Exception parsing upload request", e);
            }
        }

        return null;
    }
}
