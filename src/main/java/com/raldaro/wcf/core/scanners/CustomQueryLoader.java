/*
 * Hands every scanned resource and its class loader to CustomQueryManager for loading, with no
 * filtering here.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.datasource.query.CustomQueryManager;
import com.raldaro.wcf.core.util.Resource;

import org.jetbrains.annotations.NotNull;

public class CustomQueryLoader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        CustomQueryManager.loadResource(resource, classLoader);
    }
}
