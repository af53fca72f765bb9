package com.raldaro.wcf.services.event;

import java.util.EventListener;

/**
 * Notified of resource updates and removals; registered through
 * PersistenceService.addResourceListener.
 */
public interface ResourceListener extends EventListener {

    /**
     * Called when the resource has been updated.
     *
     * @param resourceEvent The resource event.
     */
    void resourceUpdated(ResourceEvent resourceEvent);

    /**
     * Called when the resource has been removed.
     *
     * @param resourceEvent The resource event.
     */
    void resourceRemoved(ResourceEvent resourceEvent);
}
