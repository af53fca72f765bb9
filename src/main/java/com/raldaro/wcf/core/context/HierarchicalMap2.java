package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

public class HierarchicalMap2 extends HierarchicalMap {

    public HierarchicalMap2(Context parent) {
        super(parent);
    }

    @Override
    public Object put(String key, Object value) {
        // Runtime values must be evaluated before being put; this is checked only with assertions
        // enabled.
        assert !(value instanceof RuntimeValue) :
                "The run-time context can't contain runtime values";
        Object old = get(key);
        // a null old value only means "unchanged" if the key is really present
        if (old == null ? (value != null) || !containsKey(key) : !old.equals(value)) {
            return super.put(key, value);
        }
        // the put would not have changed the map anyway
        return value;
    }

}
