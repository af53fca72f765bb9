/*
 * Gathers types.xml metadata resources during a scan and registers them with ConfigTypeRegistry
 * only in finish, after sorting, so the load order does not depend on scan order. Resources build
 * up across processResource calls, and finish empties the list once they are loaded.
 */
package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.util.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ConfigTypeLoader extends ConfigTypeScanner implements JarScanner2 {
    private static final ResourceComparator RESOURCE_COMPARATOR = new ResourceComparator();

    /**
     * Filled only with resources that pass the shared match, so every entry has a known directory
     * index for the comparator.
     */
    private final List<Resource> resources = new ArrayList<Resource>();

    @Override
    public void processResource(@NotNull Resource resource, @NotNull ClassLoader classLoader) {
        if (matches(resource)) {
            resources.add(resource);
        }
    }

    @Override
    public void finish(@NotNull ClassLoader classLoader) {
        Collections.sort(resources, RESOURCE_COMPARATOR);
        for (Resource resource : resources) {
            ConfigTypeRegistry.loadResource(resource, classLoader);
        }
        resources.clear();
    }

    // orders by metadata directory, then by path depth, then by file name
    private static class ResourceComparator implements Comparator<Resource> {

        @Override
        public int compare(Resource r1, Resource r2) {
            String p1 = r1.getPath();
            String p2 = r2.getPath();
            int i1 = indexOf(p1);
            int i2 = indexOf(p2);
            if (i1 != i2) {
                return i1 < i2 ? -1 : 1;
            }
            String[] s1 = StringUtils.split(p1, '/');
            String[] s2 = StringUtils.split(p2, '/');
            // Example within one directory: .../renderer/types.xml has 4 segments and sorts before
            // .../renderer/text/types.xml with 5; equal depths fall back to comparing the last
            // segment.
            return s1.length < s2.length ? -1 : s1.length > s2.length ? 1
                : s1[s1.length - 1].compareTo(s2[s2.length - 1]);
        }
    }
}
