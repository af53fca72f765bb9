/*
 * Undoes NamespaceLoader when a jar is unloaded by removing from TypeRegistry each namespace found
 * under META-INF/wcf-namespace/.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import org.jetbrains.annotations.NotNull;

public class NamespaceUnloader implements JarScanner
{
  @Override
  public void processResource(@NotNull Resource resource, @NotNull final ClassLoader classLoader)
  {
    if (resource.matches("META-INF/wcf-namespace/", "types.xml"))
    {
      String namespace = resource.getNamespace("META-INF/wcf-namespace/", '.');

        // Uses the same exclusions as the loader, so wcf and units stay registered.
        if (!("wcf".equals(namespace) || "units".equals(namespace)))
        {
            TypeRegistry.removeNamespace(namespace);
        }
    }
  }
}
