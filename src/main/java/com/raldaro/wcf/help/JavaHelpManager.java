package com.raldaro.wcf.help;

import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the online help: the help jars of the application's class path (a jar "name.jar" holding the help set "name.hs"), their
 * help sets, and the pages and map targets in them. The help sets are read once, on first use.
 */
public final class JavaHelpManager {

    private static final Log LOG = LogFactory.getLog(JavaHelpManager.class);

    /** The help jars, by help set name. */
    private static Map<String, File> jars;

    /** The help sets, by name. */
    private static Map<String, HelpSet> helpSets;

    private JavaHelpManager() {
    }

    private static synchronized void load() {
        if (helpSets != null) {
            return;
        }
        jars = new LinkedHashMap<String, File>();
        helpSets = new LinkedHashMap<String, HelpSet>();
        for (File file : Resource.getClassPathFiles()) {
            String fileName = file.getName();
            if (!file.isFile() || !fileName.endsWith(".jar")) {
                continue;
            }
            String name = fileName.substring(0, fileName.length() - ".jar".length());
            Resource helpSetFile = getFirstMatching(file, name + ".hs");
            closeQuietly(helpSetFile);
            if (helpSetFile == null) {
                continue;
            }
            HelpSet helpSet = HelpSetFactory.getInstance().getHelpSet(name, file);
            if (helpSet != null) {
                jars.put(name, file);
                helpSets.put(name, helpSet);
            }
        }
        LOG.info("Help sets found: " + helpSets.keySet());
    }

    /**
     * Returns the help sets of the help jars.
     *
     * @return The help sets, in class path order.
     */
    @NotNull
    public static List<HelpSet> getHelpSets() {
        load();
        synchronized (JavaHelpManager.class) {
            return new ArrayList<HelpSet>(helpSets.values());
        }
    }

    /**
     * Returns the resource of the given name in the given help jar or folder.
     *
     * @param base The help jar or folder.
     * @param fileName The name of the resource within it.
     *
     * @return The resource, or <code>null</code> when there is none.
     */
    @Nullable
    public static Resource getFirstMatching(@NotNull File base, @NotNull String fileName) {
        return Resource.firstMatching(fileName, Collections.singletonList(base));
    }

    /**
     * Opens a resource.
     *
     * @param resource The resource, or <code>null</code>.
     *
     * @return The stream of the resource, or <code>null</code> without a resource.
     *
     * @throws IOException The resource cannot be read.
     */
    @Nullable
    public static InputStream getInputStream(@Nullable Resource resource) throws IOException {
        return resource == null ? null : resource.getInputStream();
    }

    /**
     * Returns the page of the help with the given path, from the first help jar that holds it.
     *
     * @param path The path of the page within its help jar.
     *
     * @return The page, or <code>null</code> when no help jar holds it.
     */
    @Nullable
    public static Resource getResource(@NotNull String path) {
        load();
        List<File> files;
        synchronized (JavaHelpManager.class) {
            files = new ArrayList<File>(jars.values());
        }
        return files.isEmpty() ? null : Resource.firstMatching(path, files);
    }

    /**
     * Returns the page a map target opens, with the help jar that holds it.
     *
     * @param target The map target.
     *
     * @return The page's path and the help jar, or <code>null</code> when no help set maps the target.
     */
    @Nullable
    public static Pair<String, File> getURL(@NotNull String target) {
        load();
        synchronized (JavaHelpManager.class) {
            for (Map.Entry<String, HelpSet> entry : helpSets.entrySet()) {
                String url = entry.getValue().getURL(target);
                if (url != null) {
                    return Pair.make(url, jars.get(entry.getKey()));
                }
            }
        }
        return null;
    }

    /**
     * Returns the map target of a page in the given help set, the key the help book selects the page by.
     *
     * @param url The page's path within the help set.
     * @param helpSetName The name of the help set.
     * @param key The key the page was asked for by.
     *
     * @return The map target, or <code>null</code> when the help set does not map the page.
     */
    @Nullable
    public static String translateHelpKey(@NotNull String url, @NotNull String helpSetName, @NotNull String key) {
        load();
        synchronized (JavaHelpManager.class) {
            HelpSet helpSet = helpSets.get(helpSetName);
            if (helpSet == null) {
                return null;
            }
            String target = helpSet.getTarget(url);
            return target != null ? target : (url.equals(helpSet.getURL(key)) ? key : null);
        }
    }

    /**
     * Resolves an alias of the help maps: with a prefix, the address a map target stands for when it starts with the prefix (such
     * as "video|"); without one, the map target that stands for the given address.
     *
     * @param id The map target, or with no prefix the address.
     * @param prefix The prefix of the addresses looked for, or <code>null</code>.
     *
     * @return The address or target, or <code>null</code> when there is none.
     */
    @Nullable
    public static String getAliasId(@NotNull String id, @Nullable String prefix) {
        load();
        synchronized (JavaHelpManager.class) {
            for (HelpSet helpSet : helpSets.values()) {
                if (prefix == null) {
                    String target = helpSet.getTarget(id);
                    if (target != null) {
                        return target;
                    }
                } else {
                    String url = helpSet.getURL(id);
                    if (url != null && url.startsWith(prefix)) {
                        return url;
                    }
                }
            }
        }
        return null;
    }

    private static void closeQuietly(@Nullable Resource resource) {
        if (resource instanceof Resource.JarResource) {
            try {
                ((Resource.JarResource) resource).getJar().close();
            } catch (IOException e) {
                LOG.debug("Error closing a help jar", e);
            }
        }
    }
}
