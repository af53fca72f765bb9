/*
 * Hands every scanned resource to ComponentManager for unloading; the class loader argument goes
 * unused here.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

public class ComponentUnloader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        ComponentManager.unloadResource(resource);
    }
}
