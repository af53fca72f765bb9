/*
 * Walks a config data object tree and yields only the static leaf values that are instances of a
 * given class.
 */
package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

///////////////////////////////////////////////////////////////////////////////
// ConfigDataObjectStaticValueIterator
///////////////////////////////////////////////////////////////////////////////

/**
 * Provides a way to walk a config DO tree to find values of a specific class.
 */
public class ConfigDataObjectStaticValueIterator<T> extends ConfigDataObjectIterator<T> {
    protected Class<T> checkType;

    public ConfigDataObjectStaticValueIterator(ConfigDataObject config, Class<T> checkType) {
        super(config);

        this.checkType = checkType;
    }

    public boolean isDesiredObject(Object obj) {
        // Runtime values are excluded even when they match checkType, and a null checkType matches
        // nothing. For example, with Number.class an Integer leaf is yielded and a String leaf is
        // skipped.
        if ((obj == null) || (obj instanceof RuntimeValue)) {
            return false;
        } else {
            return ((checkType != null) && checkType.isAssignableFrom(obj.getClass()));
        }
    }
}
