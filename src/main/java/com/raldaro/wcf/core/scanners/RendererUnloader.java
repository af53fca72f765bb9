/*
 * Removes renderer information for each resource of an unloaded jar; the class loader is not
 * passed on to RendererManager.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

public class RendererUnloader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        RendererManager.unloadResource(resource);
    }

}
