/*
 * Adapts a WCF context to Velocity's Context interface by layering a private local map over it.
 * put and remove touch only the local map, so template variables never alter the WCF context. get
 * tries the local map first and falls back to the WCF context. getKeys merges the keys of both
 * and, when the WCF context is a hierarchical map, the keys of its parent chain.
 */
package com.raldaro.wcf.components.xmlgenerator;

import com.raldaro.wcf.core.context.HierarchicalMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.context.Context;

public class WCFVelocityContext implements Context {

    private final Map<String, Object> localMap = new HashMap<String, Object>();
    private com.raldaro.wcf.core.component.Context wcfContext;

    public WCFVelocityContext(com.raldaro.wcf.core.component.Context wcfContext) {
        this.wcfContext = wcfContext;
    }

    public Object put(String key, Object object) {
        return localMap.put(key, object);
    }

    public Object get(String key) {
        // A local key mapped to null falls through to the WCF context's value for the same key.
        Object result = localMap.get(key);
        if (result == null) {
            result = wcfContext.get(key);
        }
        return result;
    }

    public boolean containsKey(Object key) {
        return localMap.containsKey(key) || wcfContext.containsKey(key);
    }

    public Object[] getKeys() {
        Set<String> keys = new HashSet<String>(localMap.keySet());
        keys.addAll(wcfContext.keySet());
        if (wcfContext instanceof HierarchicalMap) {
            HierarchicalMap hierarchicalMap = (HierarchicalMap) wcfContext;
            addKeysFomParents(keys, hierarchicalMap);
        }
        return keys.toArray();
    }

    /**
     * Recurses up the parent chain until a parent is null. A parent that is not hierarchical still
     * contributes its keys, but the walk stops there.
     */
    private static void addKeysFomParents(Set<String> keys, HierarchicalMap hierarchicalMap) {
        Map<String, Object> parent = hierarchicalMap.getParent();
        if (parent != null) {
            keys.addAll(parent.keySet());
            if (parent instanceof HierarchicalMap) {
                addKeysFomParents(keys, (HierarchicalMap) parent);
            }
        }
    }

    /**
     * A key that is also in the WCF context still resolves through get after removal here.
     */
    public Object remove(Object key) {
        return localMap.remove(key);
    }
}
