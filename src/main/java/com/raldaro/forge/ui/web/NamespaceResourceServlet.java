package com.raldaro.forge.ui.web;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.StorageService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Serves the files of a namespace at rsc/NAMESPACE/PATH (NAMESPACE is the namespace's resolvable path, such as "site"):
 * the sign-in page's splash image and style sheet, the forge UI's icons and images. No sign-in is needed: the sign-in
 * page names them.
 */
@WebServlet("/rsc/*")
public class NamespaceResourceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The first part of the site namespaces' paths. */
    private static final String SITE = "site";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        int slash = pathInfo == null ? -1 : pathInfo.indexOf('/', 1);
        String resource = slash < 0 ? null : pathInfo.substring(slash + 1);
        // A resource is a file of the namespace's own folder or below it, never above.
        if (resource == null || resource.isEmpty() || resource.startsWith("/") || resource.contains("..") || resource.contains("\\")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        EditableNamespace namespace = findNamespace(pathInfo.substring(1, slash));
        if (namespace == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream in;
        try {
            in = namespace.getResourceStream(resource);
        } catch (FileNotFoundException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            String type = getServletContext().getMimeType(resource);
            response.setContentType(type == null ? "application/octet-stream" : type);
            ServletUtils.keepInCache(response);
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The namespace at the path: one the name registry holds, or a site namespace ("site", "site.NAME").
     */
    @Nullable
    private static EditableNamespace findNamespace(String path) {
        Object namespace = null;
        try {
            namespace = NameRegistry.getObject(path);
        } catch (RuntimeException e) {
            namespace = null;
        }
        if (!(namespace instanceof EditableNamespace) && (path.equals(SITE) || path.startsWith(SITE + '.'))) {
            StorageService storage = Registry.getInstance(StorageService.class);
            namespace = storage == null ? null : storage.getSiteNamespace(path.equals(SITE) ? null : path.substring(SITE.length() + 1));
        }
        return namespace instanceof EditableNamespace ? (EditableNamespace) namespace : null;
    }
}
