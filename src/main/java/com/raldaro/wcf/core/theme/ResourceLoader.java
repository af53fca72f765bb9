/*
 * Reads theme files from a zip archive below a base folder. Each lookup joins basePath, the
 * location's optional path and the file path into an entry name. It then returns that entry's
 * stream or timestamp, or null or -1 when the entry is absent.
 */
package com.raldaro.wcf.core.theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ResourceLoader {
    private static final Log LOG = LogFactory.getLog(ResourceLoader.class);

    private final ZipFile zip;
    private final String basePath;

    public ResourceLoader(@NotNull ZipFile zip, @NotNull String basePath) throws IOException {
        this.zip = zip;
        this.basePath = basePath;
    }

    @Nullable
    public InputStream getInputStream(@NotNull ResourceLocation location, @NotNull String path) {
        String resourcePath = getResourcePath(location, path);
        ZipEntry entry = zip.getEntry(resourcePath);
        if (entry != null) {
            try {
                // The returned stream reads from the open ZipFile, and the caller is responsible
                // for closing it.
                return zip.getInputStream(entry);
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Error getting input stream for zip entry: " + resourcePath, e);
                }
            }
        }

        return null;
    }

    public long getModifiedTime(@NotNull ResourceLocation location, @NotNull String path) {
        String resourcePath = getResourcePath(location, path);
        ZipEntry entry = zip.getEntry(resourcePath);
        if (entry != null) {
            // ZipEntry.getTime also returns -1 when the entry records no time.
            return entry.getTime();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Zip entry not found: " + resourcePath);
        }
        return -1;
    }

    @NotNull
    protected String getResourcePath(@NotNull ResourceLocation location, @NotNull String path) {
        StringBuilder sb = new StringBuilder(80);
        // The location's theme name is not part of this path. Base "themes/dark", location path
        // "css" and file "a.css" give "themes/dark/css/a.css".
        sb.append(basePath).append('/');
        String p = location.getPath();
        if (p != null) {
            sb.append(p).append('/');
        }
        return sb.append(path).toString();
    }
}
