package com.raldaro.wcf.prototype;

import org.jetbrains.annotations.NotNull;

/**
 * An interface used by the PersistenceManager to notify changes in the resources
 */
public interface PersistenceNotifier {
    /**
     * Notifies that a resource has been updated
     *
     * @param group         The group .
     * @param resourceName The resource name.
     */
    void resourceUpdated(@NotNull String group, @NotNull String resourceName);

    /**
     * Notifies that a resource has been removed
     *
     * @param group         The group .
     * @param resourceName The resource name.
     */
    void resourceRemoved(@NotNull String group, @NotNull String resourceName);
}
