/*
 * Loads each type namespace declared by a types.xml resource under META-INF/wcf-namespace/, using
 * XmlTypeLoader and the jar's class loader.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;

import org.jetbrains.annotations.NotNull;

public class NamespaceLoader implements JarScanner2 {
    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        if (resource.matches("META-INF/wcf-namespace/", "types.xml")) {
            String namespace = resource.getNamespace("META-INF/wcf-namespace/", '.');

            // The wcf and units namespaces are never loaded here.
            if (!("wcf".equals(namespace) || "units".equals(namespace))) {
                XmlTypeLoader.loadNamespace(namespace, classLoader);
            }
        }
    }

    /**
     * No work is deferred to the end of a scan, so finishing does nothing.
     */
    @Override
    public void finish(@NotNull final ClassLoader classLoader) {
    }
}
