/*
 * Unregisters the config types of each resource that passes the shared metadata match, one
 * resource at a time, with no sorting or deferred step.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

public class ConfigTypeUnloader extends ConfigTypeScanner implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        if (matches(resource)) {
            ConfigTypeRegistry.unloadResource(resource);
        }
    }
}
