package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

/**
 * Called once for each resource found under META-INF/ in a scanned jar or directory.
 */
public interface JarScanner {
    /**
     * Processes a resource as deemed appropriate.
     *
     * @param resource    the resource to be processed
     * @param classLoader the class loader to access the resource files
     */
    void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader);
}
