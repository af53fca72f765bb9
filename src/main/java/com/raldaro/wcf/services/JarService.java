package com.raldaro.wcf.services;

import com.raldaro.wcf.services.event.JarListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives per-module class loaders and notifies listeners of jar loads and unloads.
 * getClassLoaderForModule may return null, so callers must handle a module without a loader.
 */
public interface JarService {

    /**
     * Gets the class loader for the specified module.
     *
     * @param moduleId The module id.
     * @return The class loader for the specified module.
     */
    @Nullable
    ClassLoader getClassLoaderForModule(@NotNull String moduleId);

    /**
     * Adds a jar listener.
     *
     * @param jarListener The jar listener.
     */
    void addJarListener(JarListener jarListener);

    /**
     * Removes a jar listener.
     *
     * @param jarListener The jar listener.
     */
    void removeJarListener(JarListener jarListener);
}
