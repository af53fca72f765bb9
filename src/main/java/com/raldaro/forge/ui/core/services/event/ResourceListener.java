/*
 * Listener notified when a resource is updated or removed.
 */
package com.raldaro.forge.ui.core.services.event;

import java.util.EventListener;

public interface ResourceListener extends EventListener {

    void resourceUpdated(ResourceEvent e);

    void resourceRemoved(ResourceEvent e);
}
