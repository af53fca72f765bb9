package com.raldaro.wcf.core.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;

/**
 * Enum of all the priority enum values defined in the metadata namespace.
 * <p/>
 * WARNING: EXISTING VALUES (NAMES IN THIS ENUM) MUST NEVER CHANGE! DO NOT REMOVE ANY!
 */
public enum ViewPriority {
    /**
     * Each name is looked up via name() in the Priority type, so it must match a metadata instance
     * name exactly.
     */
    p1,
    high,
    p3,
    p4,
    medium,
    p6,
    p7,
    low,
    p9;

    public static final Type TYPE = Metadata2NamespaceLoader.getType("Priority");

    private DataObject dataObject;

    public DataObject getDataObject() {
        // Resolved on first use and cached per constant. The assert runs only with assertions
        // enabled; otherwise a missing instance returns null and is looked up again on the next
        // call.
        if (dataObject == null) {
            dataObject = TYPE.getInstance(name());
            assert dataObject != null : "Missing priority in the metadata namespace: " + name();
        }
        return dataObject;
    }
}
