package com.raldaro.forge.ui.core.services.event;

/**
 * The resource event of the forge layer: the same event as the WCF persistence service sends.
 */
public class ResourceEvent extends com.raldaro.wcf.services.event.ResourceEvent {

    public ResourceEvent(Object source, String group, String name) {
        super(source, group, name);
    }
}
