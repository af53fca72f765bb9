/*
 * A case-insensitive map used as a Context, either empty or seeded from another context; put adds
 * no check of its own.
 */
package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

public class SimpleContext extends CaseInsensitiveMap<String, Object> implements Context {

    public SimpleContext() {
    }

    public SimpleContext(Context map) {
        super(map);
    }

    @Override
    public Object put(String key, Object o) {
        return super.put(key, o);
    }

}
