/*
 * Hands every scanned resource to CustomQueryManager for unloading; the class loader argument goes
 * unused and no filtering happens here.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.datasource.query.CustomQueryManager;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

public class CustomQueryUnloader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        CustomQueryManager.unloadResource(resource);
    }
}
