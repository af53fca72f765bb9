/*
 * For each datasource.properties under META-INF/wcf-datasource/, deletes the data source type
 * named by that resource's namespace; units.xml and other resources are left alone.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;

import org.jetbrains.annotations.NotNull;

public class DataSourceUnloader implements JarScanner {

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        if (resource.matches("META-INF/wcf-datasource/", "datasource.properties")) {
            DataSourceManager.deleteType(resource.getNamespace("META-INF/wcf-datasource/"));
        }
    }
}
