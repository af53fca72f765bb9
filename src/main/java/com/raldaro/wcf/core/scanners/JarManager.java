package com.raldaro.wcf.core.scanners;

import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.ResourceList;
import com.raldaro.wcf.services.JarService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.event.JarEvent;
import com.raldaro.wcf.services.event.JarListener;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Manages adding and removing resources when jar files are loaded and unloaded. This includes renderers, components,
 * and data sources.
 */
public class JarManager {

    /**
     * These loaders run over every resource and then finish before LOADERS_1 runs, so namespaces
     * and config types are registered before data sources, renderers, components and custom
     * queries are loaded.
     */
    private static final JarScanner2[] LOADERS_0 =
            new JarScanner2[]{new NamespaceLoader(), new ConfigTypeLoader()};

    private static final JarScanner[] LOADERS_1 =
        new JarScanner[]{new DataSourceLoader(), new RendererLoader(), new ComponentLoader(), new CustomQueryLoader()};

        /**
         * Unloaders run roughly in reverse load order: queries, components, renderers and data
         * sources go first, then the config types and namespaces they were loaded against.
         */
        private static final JarScanner[] UNLOADERS =
                new JarScanner[]{new CustomQueryUnloader(), new ComponentUnloader(),
                    new RendererUnloader(), new DataSourceUnloader(), new ConfigTypeUnloader(),
                    new NamespaceUnloader()};

    // The legacy jar files which need to be scanned for resources.
    private static Set<String> legacyJars;

    private JarManager() {
    }

    /**
     * Reads in all the resources found on the class path and registers a listener for jars loaded later.
     *
     * @param legacyJars The legacy jar files which need to be scanned for resources.
     */
    public static void init(@NotNull Set<String> legacyJars) {
        JarManager.legacyJars = legacyJars;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        ResourceList resources = new ResourceList();
        for (File file : Resource.getClassPathFiles()) {
            if (needsScan(file)) {
                findResources(file, resources);
            }
        }

        // At startup a fresh array with InitialNamespaceJarLoader in place of NamespaceLoader is
        // used; jars loaded later go through the shared LOADERS_0.
        JarScanner2[] loaders0 =
                new JarScanner2[]{new InitialNamespaceJarLoader(), new ConfigTypeLoader()};
        try {
            scanResources(resources, classLoader, loaders0);
            finishScanners(classLoader, loaders0);
            scanResources(resources, classLoader, LOADERS_1);
        } finally {
            // Closed only after every scanner has processed the list.
            resources.close();
        }

        // Registered after the class path scan, so jars loaded from now on are scanned by the
        // listener instead.
        Registry.getInstance(JarService.class).addJarListener(new Listener());
    }

    /**
     * Creates a new ResourceList containing all of the META-INF files found in the given directory.
     *
     * @param file the file to be searched for resources
     * @return the resource list created from the directory
     */
    private static ResourceList findResources(@NotNull File file) {
        ResourceList list = new ResourceList();
        findResources(file, list);

        return list;
    }

    /**
     * Searches the given file for resources to add to the list.
     *
     * @param file      the file to be searched
     * @param resources the resource list to be updated with the discovered resources
     */
    private static void findResources(@NotNull File file, @NotNull ResourceList resources) {
        Resource.findInDirectory(file, "META-INF/", resources);
    }

    /**
     * Determines whether a jar needs to be scanned for resources. This is the case for directories, legacy jars,
     * jars whose name starts with "wcf-" and jars whose name ends with "-wcf.jar".
     *
     * @param file the jar needing to be scanned
     * @return true if the jar needs to be scanned, otherwise false
     */
    private static boolean needsScan(@NotNull File file) {
        // legacyJars is set only by init; for anything other than a directory this throws
        // NullPointerException if init has not run.
        return file.isDirectory() || legacyJars.contains(file.getName()) ||
            file.getName().startsWith(
                "wcf-") || file.getName().endsWith("-wcf.jar");
    }


    private static void scanResources(@NotNull ResourceList resources, @NotNull ClassLoader classLoader,
        @NotNull JarScanner[] scanners) {
        // The outer loop is over resources, so each resource goes through every scanner in array
        // order before the next resource.
        for (Resource resource : resources) {
            for (JarScanner scanner : scanners) {
                scanner.processResource(resource, classLoader);
            }
        }
    }

    private static void finishScanners(@NotNull ClassLoader classLoader, @NotNull JarScanner2[] scanners) {
        for (JarScanner2 scanner : scanners) {
            scanner.finish(classLoader);
        }
    }


    /**
     * Both methods are synchronized on the one registered instance, so a load and an unload never
     * run the shared static scanners at the same time.
     */
    private static class Listener implements JarListener {
        @Override
        public synchronized void jarLoaded(@NotNull JarEvent evt) {
            File file = evt.getFile();
            if (needsScan(file)) {
                Thread thread = Thread.currentThread();
                ClassLoader oldLoader = thread.getContextClassLoader();
                ClassLoader classLoader = evt.getClassLoader();
                // The jar's loader is made the context class loader while scanning, so code that
                // looks up classes through the context loader finds the new jar; the old one is
                // put back afterwards.
                thread.setContextClassLoader(classLoader);
                ResourceList resources = findResources(file);
                try {
                    scanResources(resources, classLoader, LOADERS_0);
                    finishScanners(classLoader, LOADERS_0);
                    scanResources(resources, classLoader, LOADERS_1);
                } finally {
                    thread.setContextClassLoader(oldLoader);
                    resources.close();
                }
            }
        }

        @Override
        public synchronized void jarUnloaded(@NotNull JarEvent evt) {
            File file = evt.getFile();
            if (needsScan(file)) {
                ClassLoader classLoader = evt.getClassLoader();
                // Drops bundles cached for this loader so none from the unloaded jar are served
                // later.
                ResourceBundle.clearCache(classLoader);
                ResourceList resources = findResources(file);
                try {
                    scanResources(resources, classLoader, UNLOADERS);
                } finally {
                    resources.close();
                }
            }
        }
    }
}
