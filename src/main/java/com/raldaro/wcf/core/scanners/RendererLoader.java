package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

/**
 * Hands each scanned resource to the RendererManager so renderer information can be loaded.
 */
public class RendererLoader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        // No filtering here; every resource goes to RendererManager.
        RendererManager.loadResource(resource, classLoader);

    }
}
