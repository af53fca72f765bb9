package com.raldaro.wcf.core.module.config;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

///////////////////////////////////////////////////////////////////////////////
// ConfigDataObjectRVIterator
///////////////////////////////////////////////////////////////////////////////

/**
 * Provides way to walk through a config data object tree and find all runtime values (RuntimeValue)
 */
public class ConfigDataObjectRVIterator extends ConfigDataObjectIterator<RuntimeValue> {
    public ConfigDataObjectRVIterator(ConfigDataObject config) {
        super(config);
    }

    /**
     * Only RuntimeValue leaves are returned. Nested config objects and lists are still walked,
     * because the base class checks for them before calling this.
     */
    public boolean isDesiredObject(Object obj) {
        return (obj instanceof RuntimeValue);
    }
}
