/*
 * Translates the framework's URL forms into context-relative web paths, extracts module ids from
 * them, and opens them as streams. The forms are the WCFMODULE:, WCFTHEME: and WCFMODULETHEME:
 * prefixes and the /modules/ and /themes/module/ paths. openUrl dispatches by prefix: network URLs
 * go through URLConnection, and module URLs go to the PersistenceService via openModuleResource.
 * Theme URLs become a ComponentThemeResource, CoreThemeResource or ModuleThemeResource, which the
 * context's Theme reads. The two image loaders build on openUrl and close the stream themselves.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeResource;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomURLHandler {
    public static final char PATH_SEPARATOR = '/';

    public static final String MODULES_PREFIX = PATH_SEPARATOR + "modules" + PATH_SEPARATOR;
    public static final String THEMES_PREFIX = PATH_SEPARATOR + "themes" + PATH_SEPARATOR;
    public static final String MODULE_THEMES_PREFIX = THEMES_PREFIX + "module/";
    public static final String WCF_MODULE_URL_TYPE = "WCFMODULE:";
    private static final String WCF_THEME_URL_TYPE = "WCFTHEME:";
    public static final String WCF_MODULE_THEME_URL_TYPE = "WCFMODULETHEME:";

    /**
     * Looked up from the Registry once, when the class is initialised, and shared by every call.
     */
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    private static final Log LOG = LogFactory.getLog(CustomURLHandler.class);
    private static final String COMPONENT_PATH_PREFIX = PATH_SEPARATOR + "component" + PATH_SEPARATOR;

    private CustomURLHandler() {
    }

    @NotNull
    public static String checkAndProcessIfNeeded(@NotNull ComponentContext componentContext, @NotNull String url) {
        // http, https and ftp URLs are returned unchanged. Every other URL is made relative to the
        // context path.
        if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("ftp:")) {
            String contextPath = componentContext.getContextPath();

            // Replace the initial WCF tag with the context module path
            if (url.startsWith(WCF_MODULE_URL_TYPE)) {
                StringBuilder new_url = new StringBuilder(contextPath);
                // Example with context path "/app": "WCFMODULE:m1/img.png" becomes
                // "/app/modules/m1/img.png".
                new_url.append(MODULES_PREFIX);
                new_url.append(url.substring(WCF_MODULE_URL_TYPE.length()));
                return new_url.toString();
            } else if (url.startsWith(WCF_THEME_URL_TYPE)) {
                StringBuilder new_url = new StringBuilder(contextPath);
                new_url.append(THEMES_PREFIX);
                // The theme's own path segment goes between the themes prefix and the rest of the
                // URL.
                componentContext.getTheme().appendPath(new_url).append('/');
                new_url.append(url.substring(WCF_THEME_URL_TYPE.length()));
                return new_url.toString();
            } else if (url.startsWith(WCF_MODULE_THEME_URL_TYPE)) {
                StringBuilder new_url = new StringBuilder(contextPath);
                new_url.append(MODULE_THEMES_PREFIX);
                // pos is the slash that ends the module id, and substring(pos) below keeps that
                // slash. So "WCFMODULETHEME:m1/icons/a.png" becomes "/app/themes/module/m1/" plus
                // the theme path plus "/icons/a.png".
                int pos = url.indexOf(PATH_SEPARATOR, WCF_MODULE_THEME_URL_TYPE.length());
                new_url.append(url.substring(WCF_MODULE_THEME_URL_TYPE.length(), pos)).append('/');
                componentContext.getTheme().appendPath(new_url);
                new_url.append(url.substring(pos));
                return new_url.toString();
            } else {
                // The context path is prepended unchanged, so "/img/a.png" becomes
                // "/app/img/a.png".
                return contextPath + url;
            }
        }

        return url;
    }

    public static boolean isResourceInModule(@NotNull String url, String moduleId) {
        // Returns false for URLs that parseUrl rejects and for a null moduleId, since equals(null)
        // is false.
        Pair<String, String> pair = parseUrl(url);
        if (pair == null) {
            return false;
        }

        return pair.getFirst().equals(moduleId);
    }

    @Nullable
    public static Pair<String, String> parseUrl(@NotNull String url) {
        String path;
        boolean processingModuleThemeUrl = false;
        // The prefixes are tested in sequence, but none of the four begins with another, so the
        // order does not change which branch matches.
        if (url.startsWith(MODULES_PREFIX)) {
            path = url.substring(MODULES_PREFIX.length());
        } else if (url.startsWith(WCF_MODULE_URL_TYPE)) {
            path = url.substring(WCF_MODULE_URL_TYPE.length());
        } else if (url.startsWith(MODULE_THEMES_PREFIX)) {
            processingModuleThemeUrl = true;
            path = url.substring(MODULE_THEMES_PREFIX.length());
        } else if (url.startsWith(WCF_MODULE_THEME_URL_TYPE)) {
            processingModuleThemeUrl = true;
            path = url.substring(WCF_MODULE_THEME_URL_TYPE.length());
        } else {
            return null;
        }

        // The module id is the text before the first slash, and a URL without one is rejected. For
        // example, "/modules/m1/img/a.png" gives ("m1", "img/a.png").
        int i = path.indexOf(PATH_SEPARATOR);
        if (i == -1) {
            return null;
        }

        if (processingModuleThemeUrl) {
            // For module theme URLs the second value is the whole original URL, not the remainder.
            // For example, "/themes/module/m1/a.png" gives ("m1", "/themes/module/m1/a.png").
            return new Pair<String, String>(path.substring(0, i), url);
        } else {
            // Going to return generic path
            return new Pair<String, String>(path.substring(0, i), path.substring(i + 1));
        }
    }

    @Nullable
    public static InputStream openUrl(@Nullable ComponentContext componentContext, @NotNull String path) throws IOException {
        InputStream is = null;

        // Network URLs are opened directly, and the caller owns and closes the returned stream.
        if (path.startsWith("http:") || path.startsWith("https:") || path.startsWith("ftp:")) {
            URL url = new URL(path);
            URLConnection uc = url.openConnection();
            is = uc.getInputStream();
        } else if (path.startsWith(MODULES_PREFIX)) {
            is = openModuleResource(path, MODULES_PREFIX);
        } else if (path.startsWith(WCF_MODULE_URL_TYPE)) {
            is = openModuleResource(path, WCF_MODULE_URL_TYPE);
        } else if (componentContext != null && (path.startsWith(WCF_THEME_URL_TYPE) || path.startsWith(WCF_MODULE_THEME_URL_TYPE))) {
            // Theme URLs need a context to supply the Theme. Without one, and for any path no
            // branch matches (such as a plain "/themes/" path), null is returned.
            ThemeResource resource;
            Theme theme = componentContext.getTheme();
            if (path.startsWith(WCF_THEME_URL_TYPE)) {
                String name = path.substring(WCF_THEME_URL_TYPE.length());
                // "WCFTHEME:/component/a.b/x.png" yields a ComponentThemeResource for component
                // "a.b" and file "x.png". Any other name is read from the core theme.
                if (name.startsWith(COMPONENT_PATH_PREFIX)) {
                    name = name.substring(COMPONENT_PATH_PREFIX.length());
                    int index = name.indexOf(PATH_SEPARATOR);
                    String componentId = name.substring(0, index);
                    name = name.substring(index + 1);
                    resource = new ComponentThemeResource(theme, name, componentId);
                } else {
                    resource = new CoreThemeResource(theme, name);
                }
            } else {
                // "WCFMODULETHEME:m1/icons/a.png" yields module "m1" and name "icons/a.png". The
                // separating slash is dropped here, unlike in checkAndProcessIfNeeded.
                int pos = path.indexOf(PATH_SEPARATOR, WCF_MODULE_THEME_URL_TYPE.length());
                String module = path.substring(WCF_MODULE_THEME_URL_TYPE.length(), pos);
                String name = path.substring(pos + 1);
                resource = new ModuleThemeResource(theme, name, module);
            }
            is = theme.getFile(resource);
        }

        return is;
    }

    @Nullable
    private static InputStream openModuleResource(@NotNull String path, @NotNull String prefix) throws IOException {
        InputStream is = null;
        String localPath = path.substring(prefix.length());

        int slash = localPath.indexOf(PATH_SEPARATOR);
        // A path with no slash after the module id only logs a warning, and null is returned.
        if (slash == -1) {
            LOG.warn("The resource path was not specified or is not in the correct format, the expected format is <module-id>/<resource-name>, found: "
                    + localPath);
        } else {
            String group = localPath.substring(0, slash);
            // The leading slash is kept, so "/modules/m1/img/a.png" reads "public/img/a.png" from
            // group "m1".
            String name = "public" + localPath.substring(slash);

            is = PERSISTENCE_SERVICE.get(group, name);
        }
        return is;
    }

    @Nullable
    public static Image loadImageUrl(@Nullable ComponentContext componentContext, @NotNull String path) throws IOException {
        // Returns null when openUrl finds nothing. Otherwise the whole stream is read into memory
        // and closed in finally, even if reading fails.
        InputStream istream = openUrl(componentContext, path);
        if (istream != null) {
            try {
                byte[] imageBytes = IOUtils.toByteArray(istream);
                // Toolkit.createImage can return before decoding has finished, so the Image may
                // still be loading when it is returned.
                return Toolkit.getDefaultToolkit().createImage(imageBytes);
            } finally {
                IOUtils.closeQuietly(istream);
            }
        }
        return null;
    }

    // Goes through ImageIcon so the image is fully loaded before it is returned
    @Nullable
    public static Image loadImageUrlCompletely(@Nullable ComponentContext componentContext, @NotNull String path) throws IOException {
        InputStream istream = openUrl(componentContext, path);
        if (istream != null) {
            try {
                byte[] imageBytes = IOUtils.toByteArray(istream);
                ImageIcon icon = new ImageIcon(imageBytes);
                return icon.getImage();
            } finally {
                IOUtils.closeQuietly(istream);
            }
        }
        return null;
    }

    /**
     * Returns the offset where the module id starts in a module theme URL, which is 15 for either
     * prefix, and 0 for any other URL.
     */
    public static int getModuleThemeResourceIndex(@NotNull String url) {
        if (url.startsWith(MODULE_THEMES_PREFIX)) {
            return MODULE_THEMES_PREFIX.length();
        } else if (url.startsWith(WCF_MODULE_THEME_URL_TYPE)) {
            return WCF_MODULE_THEME_URL_TYPE.length();
        } else {
            return 0;
        }
    }
}
