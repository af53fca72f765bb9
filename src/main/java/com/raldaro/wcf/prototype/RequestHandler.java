/*
 * Dispatches administrative request paths to PersistenceManager, firing resource update or remove
 * events and enabling, disabling or reloading cartridges by name. Each known path ends by writing
 * a plain-text confirmation; any other path writes nothing and leaves the response untouched.
 */
package com.raldaro.wcf.prototype;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class RequestHandler {

    /**
     * UTF-8 is declared so the echoed module, file and cartridge names are encoded consistently in
     * the reply.
     */
    public static final String TEXT_CONTENT_TYPE = "text/plain; charset=UTF-8";
    private static final Log LOG = LogFactory.getLog(RequestHandler.class);

    /**
     * Only static entry points; no instances are created.
     */
    private RequestHandler() {
    }

    /**
     * Parameters are passed on unchecked; a missing one reaches PersistenceManager as null and is
     * echoed as "null" in the reply text.
     */
    public static void handleRequest(@NotNull String pathInfo, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
        if ("/ps-update".equals(pathInfo)) {
            String module = request.getParameter("module");
            String file = request.getParameter("file");
            PersistenceManager.resourceUpdated(module, file);

            response.setContentType(TEXT_CONTENT_TYPE);
            response.getWriter().append("Update event for \"").append(module).append('/').append(file).append("\" was fired");
        } else if ("/ps-remove".equals(pathInfo)) {
            String module = request.getParameter("module");
            String file = request.getParameter("file");
            PersistenceManager.resourceRemoved(module, file);

            response.setContentType(TEXT_CONTENT_TYPE);
            response.getWriter().append("Remove event for \"").append(module).append('/').append(file).append("\" was fired");
        } else if ("/cs-enable".equals(pathInfo)) {
            String name = request.getParameter("name");
            enableCartridge(name);

            response.setContentType(TEXT_CONTENT_TYPE);
            response.getWriter().append("Enable event for \"").append(name).append("\" was fired");
        } else if ("/cs-disable".equals(pathInfo)) {
            String name = request.getParameter("name");
            disableCartridge(name);

            response.setContentType(TEXT_CONTENT_TYPE);
            response.getWriter().append("Disable event for \"").append(name).append("\" was fired");
        } else if ("/cs-reload".equals(pathInfo)) {
            // Reload is disable followed by enable, so a cartridge not loaded yet just logs a
            // warning and is then loaded fresh.
            String name = request.getParameter("name");
            disableCartridge(name);
            enableCartridge(name);

            response.setContentType(TEXT_CONTENT_TYPE);
            response.getWriter().append("Reload event for \"").append(name).append("\" was fired");
        }
    }

    /**
     * Loads the cartridge by name and enables it only when loading returns a non-null cartridge; a
     * null result is silently ignored.
     */
    public static void enableCartridge(@NotNull String name) throws IOException {
        Cartridge cartridge = PersistenceManager.loadCartridge(name);
        if (cartridge != null) {
            PersistenceManager.enableCartridge(cartridge);
        }
    }

    /**
     * Looks up an already loaded cartridge only; nothing is loaded here, and a missing one is
     * logged instead of raising an error.
     */
    public static void disableCartridge(@NotNull String name) {
        Cartridge cartridge = PersistenceManager.getCartridge(name);
        if (cartridge != null) {
            PersistenceManager.disableCartridge(cartridge);
        } else {
            LOG.warn("The cartridge wasn't loaded: " + name);
        }
    }
}
