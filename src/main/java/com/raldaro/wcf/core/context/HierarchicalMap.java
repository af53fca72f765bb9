package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

/**
 * A context of its own entries over a parent context: a key not found here is looked up in the
 * parent. Puts and removes change only this layer, and keySet, size and entrySet list only its own
 * entries.
 */
public class HierarchicalMap extends CaseInsensitiveMap<String, Object> implements Context {
    private Context parent;

    public HierarchicalMap() {
        this(null);
    }

    public HierarchicalMap(Context parent) {
        super(true);
        this.parent = parent;
    }

    public Context getParent() {
        return parent;
    }

    public void setParent(Context parent) {
        this.parent = parent;
    }

    @Override
    public Object get(Object key) {
        if (super.containsKey(key) || parent == null) {
            return super.get(key);
        }
        return parent.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key) || (parent != null && parent.containsKey(key));
    }
}
