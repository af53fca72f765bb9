/*
 * Collects namespace names from types.xml files under META-INF/wcf-namespace/ during the scan and
 * loads them through XmlTypeLoader in finish, using the scan's class loader. Names are split into
 * two lists by prefix, so the load order does not follow scan order.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InitialNamespaceJarLoader implements JarScanner2 {
    private final List<String> wcfNamespaces = new ArrayList<String>();
    private final List<String> otherNamespaces = new ArrayList<String>();

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        if (resource.matches("META-INF/wcf-namespace/", "types.xml")) {
            String namespace = resource.getNamespace("META-INF/wcf-namespace/", '.');
            if (namespace.startsWith("wcf.")) {
                wcfNamespaces.add(namespace);
            } else if (!"wcf".equals(namespace) && !"units".equals(namespace)) {
                otherNamespaces.add(namespace);
            }
        }
    }

    // loads the wcf.* namespaces before all others
    @Override
    public void finish(@NotNull ClassLoader classLoader) {
        for (String namespace : wcfNamespaces) {
            XmlTypeLoader.loadNamespace(namespace, classLoader);
        }
        for (String namespace : otherNamespaces) {
            XmlTypeLoader.loadNamespace(namespace, classLoader);
        }
    }
}
