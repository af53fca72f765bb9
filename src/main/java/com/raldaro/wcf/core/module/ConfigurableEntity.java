package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

/**
 * An entity that stores configuration data.
 *
 * @see Entity
 * @see ConfigDataObject
 */
public interface ConfigurableEntity extends Entity {
    /**
     * Returns the configuration data object for this Entity or <code>null</code> if it is not configured.
     *
     * @return the configuration data object for this Entity
     */
    ConfigDataObject getConfiguration();

    /**
     * Sets the configuration data object for this Entity.
     *
     * @param newValue the new configuration data object for this Entity
     */
    void setConfiguration(ConfigDataObject newValue);
}
