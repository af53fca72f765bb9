/*
 * Hands every scanned resource and its class loader to ComponentManager for loading; this class
 * does no filtering of its own.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

public class ComponentLoader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        ComponentManager.loadResource(resource, classLoader);
    }
}
