package com.raldaro.wcf.services.event;

import java.util.EventObject;

/**
 * Tells a ResourceListener that a resource of a persistence group (e.g. "system:mymodule") was
 * updated or removed.
 */
public class ResourceEvent extends EventObject {
    private final String group;
    private final String name;

    public ResourceEvent(Object source, String group, String name) {
        super(source);
        this.group = group;
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }
}
