/*
 * A case-insensitive map used as a Context, built with true passed to the base map; put asserts
 * that no RuntimeValue is stored, a check made only when assertions are enabled.
 */
package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

public class LinkedContext extends CaseInsensitiveMap<String, Object> implements Context {

    public LinkedContext() {
        super(true);
    }

    @Override
    public Object put(String key, Object o) {
        assert !(o instanceof RuntimeValue) :
                "The run-time context can't contain runtime values";
        return super.put(key, o);
    }

}
