/*
 * Maps named groups to directories under one home directory and lists, reads, writes and deletes
 * resource files in them. It also loads cartridges, each of whose system subdirectories becomes a
 * "system:" module. loadProperties or loadHome must run first to set the static directories, and
 * setExtensionContext must run before loadCartridges or createCartridge, because cartridges are
 * started with that context. All state is static: the two cartridge maps, the default cartridge
 * and two listener lists. Enabling or disabling a cartridge sends resource events to
 * PersistenceNotifier listeners and cartridge events to CartridgeNotifier listeners.
 */
package com.raldaro.wcf.prototype;

import com.raldaro.forge.ui.core.services.cartridge.CartridgeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages persistence for the different scopes.
 */
public class PersistenceManager {
    /**
     * GLOBAL and SITE are complete group ids. The three values ending in a colon are prefixes,
     * which getDirectory compares with the group text up to and including its last colon.
     */
    public static final String GLOBAL = "global";
    public static final String SITE = "site";
    public static final String SYSTEM = "system:";
    public static final String USER = "user:";
    public static final String DATA = "data:";

    private static final Log LOG = LogFactory.getLog(PersistenceManager.class);

    /**
     * These stay null until loadHome runs, so methods that call listFiles or exists on them throw
     * NullPointerException if they are called earlier.
     */
    private static File globalDir;
    private static File userBaseDir;
    private static File siteDir;
    private static File dataDir;
    private static File cartridgesDir;
    /**
     * Receives any new "system:" module that belongs to no cartridge. It is set from the cartridge
     * with id or directory name "default" and cleared when that cartridge is disabled.
     */
    private static Cartridge defaultCartridge;
    private static ExtensionContextImpl context;
    /**
     * CARTRIDGES is keyed by cartridge id. CARTRIDGES_BY_MODULE is keyed by module name without
     * the "system:" prefix, and a later put for the same module name replaces the earlier
     * cartridge.
     */
    private static final Map<String, Cartridge> CARTRIDGES = new HashMap<String, Cartridge>();
    private static final Map<String, Cartridge> CARTRIDGES_BY_MODULE = new HashMap<String, Cartridge>();

    private PersistenceManager() {
    }

    public static void loadProperties(@NotNull ServletContextEvent event) {
        // variable definition outside of the try-finally so that it can be seen outside as well.
        String home = null;
        final ServletContext servletContext = event.getServletContext();
        // Each source of the home directory is tried only if the previous one gave none: home.dir
        // from this file, then /WEB-INF/wcf if it exists on disk, then the com.raldaro.wcf.home
        // system property.
        final InputStream is = servletContext.getResourceAsStream("/WEB-INF/prototype.properties");
        if (is != null) {
            try {
                final Properties props = new Properties();
                props.load(is);
                home = props.getProperty("home.dir");
                // Copy the wcf.qp5app.* properties to the system properties
                for (Map.Entry<Object, Object> e : props.entrySet()) {
                    final String key = (String) e.getKey();
                    // Only keys with this prefix are copied, so home.dir and any other keys in the
                    // file stay out of the system properties.
                    if (key.startsWith("wcf.qp5app.")) {
                        System.setProperty(key, (String) e.getValue());
                    }
                }
            } catch (IOException e) {
                LOG.warn("Error loading prototype.properties", e);
            } finally {
                // The stream is closed even when load fails. In that case the IOException is only
                // logged, and home is resolved from the next source.
                IOUtils.closeQuietly(is);
            }
        }
        if (home == null) {
            // getRealPath returns null when the application is not unpacked on disk, and then this
            // source is skipped.
            final String realPath = servletContext.getRealPath("/WEB-INF/wcf");
            if (realPath != null && new File(realPath).exists()) {
                home = realPath;
            }
        }
        loadHome(home);
    }

    /**
     * Sets the WCF home: the given directory, else the one the com.raldaro.wcf.home system property
     * names. A command-line tool, which has no servlet context, starts here.
     */
    public static void loadHome(@Nullable String home) {
        if (home == null) {
            home = System.getProperty("com.raldaro.wcf.home");
            if (home == null) {
                throw new IllegalStateException("The system property \"com.raldaro.wcf.home\" must be set");
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Setting WCF home to: " + home);
        }
        // For example, a home of /opt/wcf gives /opt/wcf/global, /opt/wcf/users, /opt/wcf/site,
        // /opt/wcf/data and /opt/wcf/cartridges. None of these directories is created or checked
        // here.
        File wcfDir = new File(home);
        globalDir = new File(wcfDir, GLOBAL);
        userBaseDir = new File(wcfDir, "users");
        siteDir = new File(wcfDir, SITE);
        dataDir = new File(wcfDir, "data");
        cartridgesDir = new File(wcfDir, "cartridges");
    }

    public static void setExtensionContext(@NotNull ExtensionContextImpl context) {
        // Each cartridge receives this one object as both arguments of startup.
        PersistenceManager.context = context;
    }

    public static void loadCartridges() {
        // listFiles returns null when the cartridges directory is missing or unreadable. Nothing
        // is loaded then, and defaultCartridge keeps its value.
        final File[] files = cartridgesDir.listFiles(DirectoryFilter.INSTANCE);
        if (files != null) {
            final List<Cartridge> cartridges = new ArrayList<Cartridge>(files.length);
            for (File file : files) {
                // Every cartridge is registered and its modules are mapped before any cartridge is
                // enabled, so listeners that run during enabling can already find every cartridge.
                cartridges.add(loadCartridge(file));
            }
            defaultCartridge = CARTRIDGES.get("default");
            // TODO: Sort the cartridges.  For now, sort by num of dependencies.
            Collections.sort(cartridges, CartridgeComparator.INSTANCE);
            for (Cartridge cartridge : cartridges) {
                enableCartridge(cartridge);
            }
        }
    }

    public static File getGlobalDir() {
        return globalDir;
    }

    public static File getSiteDir() {
        return siteDir;
    }

    @Nullable
    public static Cartridge loadCartridge(@NotNull String name) {
        Cartridge cartridge = null;
        final File directory = new File(cartridgesDir, name);
        if (directory.exists()) {
            cartridge = loadCartridge(directory);
            if (defaultCartridge == null && "default".equals(name)) {
                defaultCartridge = cartridge;
            }
        } else {
            LOG.warn("The directory doesn't exist: " + directory.getAbsolutePath());
        }
        return cartridge;
    }

    @Nullable
    public static Cartridge getCartridge(@NotNull String cartridgeId) {
        return CARTRIDGES.get(cartridgeId);
    }

    @NotNull
    public static Collection<Cartridge> getCartridges() {
        // The returned collection is a view backed by the map, so it shows later loads and
        // removals.
        return CARTRIDGES.values();
    }

    @NotNull
    public static Collection<String> getCartridgeIds() {
        return CARTRIDGES.keySet();
    }

    @NotNull
    public static Cartridge createCartridge(@NotNull String id) throws CartridgeException {
        final File dir = new File(cartridgesDir, id);
        // mkdir fails when the directory already exists or its parent is missing, so an id that is
        // already on disk is rejected.
        if (!dir.mkdir()) {
            throw new CartridgeException("Error creating directory '" + dir.getAbsolutePath() + '\'');
        }
        final Cartridge cartridge = new Cartridge(dir);
        // The cartridge is started and registered but not enabled. No resource or cartridge events
        // are sent, and it has no modules yet.
        cartridge.startup(context, context);
        CARTRIDGES.put(id, cartridge);
        return cartridge;
    }

    @Nullable
    public static Cartridge getCartridgeForModule(@NotNull String moduleId) {
        // For example, "system:reports" looks up module "reports". An id with any other prefix
        // gives null.
        return !moduleId.startsWith(SYSTEM) ? null : CARTRIDGES_BY_MODULE.get(moduleId.substring(SYSTEM.length()));
    }

    private static Cartridge loadCartridge(File directory) {
        final Cartridge cartridge = new Cartridge(directory);
        // A second cartridge with the same id replaces the first in the registry.
        CARTRIDGES.put(cartridge.getId(), cartridge);

        File systemBaseDir = cartridge.getSystemDirectory();
        final File[] files = systemBaseDir.listFiles(DirectoryFilter.INSTANCE);
        if (files != null) {
            for (File file : files) {
                final String name = file.getName();
                // Each subdirectory of the system directory becomes a module named after that
                // directory, with the group "system:<name>".
                CARTRIDGES_BY_MODULE.put(name, cartridge);
                cartridge.addGroup(SYSTEM + name);
            }
        }
        return cartridge;
    }

    public static void enableCartridge(@NotNull Cartridge cartridge) {
        cartridge.startup(context, context);
        File system = cartridge.getSystemDirectory();
        // TODO: Add the mappings for all extension points
        for (String group : cartridge.getGroups()) {
            // The assert is checked only when assertions are enabled. Without it, the substring
            // below would drop the first seven characters of any group, whatever that group's
            // prefix is.
            assert group.startsWith(SYSTEM) : "The group should start with " + SYSTEM;
            final File moduleDir = new File(system, group.substring(SYSTEM.length()));
            // For each module, an update event is sent for each of the three files that exists, in
            // the order types.xml, wcf.xml, strings.properties. Cartridge listeners are called
            // only after every module has been handled.
            if (new File(moduleDir, "types.xml").exists()) {
                resourceUpdated(group, "types.xml");
            }
            if (new File(moduleDir, "wcf.xml").exists()) {
                resourceUpdated(group, "wcf.xml");
            }
            if (new File(moduleDir, "strings.properties").exists()) {
                resourceUpdated(group, "strings.properties");
            }
        }
        for (CartridgeNotifier notifier : CARTRIDGE_NOTIFIERS) {
            notifier.cartridgeEnabled(cartridge);
        }
    }

    public static void disableCartridge(@NotNull Cartridge cartridge) {
        // Cartridge listeners hear of the disabling before any resource removal. Only wcf.xml gets
        // a removal event. The cartridge's entries in CARTRIDGES_BY_MODULE stay, so getDirectory
        // still resolves its modules to its system directory.
        for (CartridgeNotifier notifier : CARTRIDGE_NOTIFIERS) {
            notifier.cartridgeDisabled(cartridge);
        }
        // Remove the mappings from the extension points
        File system = cartridge.getSystemDirectory();
        for (String group : cartridge.getGroups()) {
            assert group.startsWith(SYSTEM) : "The group should start with " + SYSTEM;
            final File moduleDir = new File(system, group.substring(SYSTEM.length()));
            if (new File(moduleDir, "wcf.xml").exists()) {
                resourceRemoved(group, "wcf.xml");
            }
        }
        cartridge.shutdown();
        CARTRIDGES.remove(cartridge.getId());
        if (cartridge == defaultCartridge) {
            defaultCartridge = null;
        }
    }

    private static class CartridgeComparator implements Comparator<Cartridge> {
        public static final CartridgeComparator INSTANCE = new CartridgeComparator();

        /**
         * Example: A depends on [B] and B has none, so compare(A, B) returns 1 and A sorts after
         * B. With unrelated C (2 dependencies) and D (0), signum(2 - 0) = 1, so D comes first.
         */
        public int compare(Cartridge c1, Cartridge c2) {
            if (c1.getDependencies().contains(c2.getId())) {
                return 1;
            } else if (c2.getDependencies().contains(c1.getId())) {
                return -1;
            } else {
                return Integer.signum(c1.getDependencies().size() - c2.getDependencies().size());
            }
        }
    }

    // ------------------------------------------------

    public static void resourceUpdated(@NotNull String group, @NotNull String name) {
        // Listeners are called in the order they were added. An exception thrown by one stops the
        // rest.
        for (PersistenceNotifier notifier : NOTIFIERS) {
            notifier.resourceUpdated(group, name);
        }
    }

    public static void resourceRemoved(@NotNull String group, @NotNull String name) {
        for (PersistenceNotifier notifier : NOTIFIERS) {
            notifier.resourceRemoved(group, name);
        }
    }

    /**
     * A listener added while a notification loop is iterating this list makes that loop throw
     * ConcurrentModificationException.
     */
    private static final List<PersistenceNotifier> NOTIFIERS = new ArrayList<PersistenceNotifier>();

    public static void addNotifier(@NotNull PersistenceNotifier notifier) {
        NOTIFIERS.add(notifier);
    }

    private static final List<CartridgeNotifier> CARTRIDGE_NOTIFIERS = new ArrayList<CartridgeNotifier>();

    public static void addCartridgeNotifier(@NotNull CartridgeNotifier notifier) {
        CARTRIDGE_NOTIFIERS.add(notifier);
    }

    // ------------------------------------------------

    @NotNull
    public static File getDirectory(@NotNull String group) {
        // This lookup never registers a new module. An unknown system module resolves into the
        // default cartridge's directory.
        return getDirectory(group, false);
    }

    @NotNull
    public static File getDirectory(@NotNull String group, boolean forStoring) {
        if (GLOBAL.equals(group)) {
            return globalDir;
        } else if (SITE.equals(group)) {
            return siteDir;
        } else {
            // The last colon must be neither the first nor the last character. Example:
            // "system:reports" gives index 6, then 7, so the prefix is "system:" and the name is
            // "reports". "user:" alone is rejected, and "a:b:c" yields the unrecognized prefix
            // "a:b:".
            int index = group.lastIndexOf(':');
            if (index > 0 && index < group.length() - 1) {
                index++;
                String prefix = group.substring(0, index);
                final String name = group.substring(index);
                if (prefix.equals(SYSTEM)) {
                    Cartridge cartridge = CARTRIDGES_BY_MODULE.get(name);
                    if (cartridge == null) {
                        if (defaultCartridge == null) {
                            throw new IllegalStateException("The module " + name + " does not belong to a cartridge and the " +
                                    "default cartridge is disabled");
                        }
                        cartridge = defaultCartridge;
                        if (forStoring) {
                            // The name is checked before the module is registered, so a name that
                            // escapes the directory throws without changing either the map or the
                            // default cartridge.
                            resolveChild(cartridge.getSystemDirectory(), name);
                            // If we are defining a new module, add it to the default cartridge
                            CARTRIDGES_BY_MODULE.put(name, cartridge);
                            cartridge.addGroup(group);
                        }
                    }
                    return resolveChild(cartridge.getSystemDirectory(), name);
                } else if (prefix.equals(USER)) {
                    // User and data groups resolve directly under users/ and data/, and no
                    // registry is consulted.
                    return resolveChild(userBaseDir, name);
                } else if (prefix.equals(DATA)) {
                    return resolveChild(dataDir, name);
                } else {
                    throw new IllegalArgumentException("Group prefix not recognized: " + prefix);
                }
            } else {
                throw new IllegalArgumentException("Illegal group id: '" + group + "'. It must be in the form <prefix>:<postfix>.");
            }
        }
    }

    @NotNull
    private static File resolveChild(@NotNull File base, @NotNull String name) {
        final File file = new File(base, name);
        try {
            // Comparing canonical paths rejects names that leave the base, such as "../x". The
            // trailing separator keeps a sibling like /a/users2 from matching the base /a/users.
            // The file itself need not exist.
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid name: '" + name + "'");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid name: '" + name + "'", e);
        }
        return file;
    }

    /**
     * Appends "user:<entry>" for each entry under users/ that contains a file with this name.
     * Entries that are regular files never match, and calling the method twice adds duplicates.
     */
    public static void addUserFiles(List<String> resources, String name) {
        if (userBaseDir.exists()) {
            final File[] files = userBaseDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (new File(file, name).exists()) {
                        resources.add(USER + file.getName());
                    }
                }
            }
        }
    }

    public static void addDataFiles(List<String> resources, String name) {
        if (dataDir.exists()) {
            final File[] files = dataDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (new File(file, name).exists()) {
                        resources.add(DATA + file.getName());
                    }
                }
            }
        }
    }

    public static void addSystemFiles(List<String> resources, String name) {
        // The order of the results follows the iteration order of a HashMap.
        for (Map.Entry<String, Cartridge> entry : CARTRIDGES_BY_MODULE.entrySet()) {
            final String key = entry.getKey();
            final File directory = new File(entry.getValue().getSystemDirectory(), key);
            if (directory.exists() && new File(directory, name).exists()) {
                resources.add(PersistenceManager.SYSTEM + key);
            }
        }
    }

    public static void deleteFile(String group, @NotNull File dir, @NotNull String name) throws IOException {
        // The name is resolved under dir, so it cannot reach outside that directory.
        deleteFile(group, resolveChild(dir, name));
    }

    public static void deleteFile(@NotNull String group, @NotNull File file) throws IOException {
        // A missing file gives FileNotFoundException, while a failed delete, for example of a
        // non-empty directory, gives a plain IOException.
        if (!file.exists()) {
            throw new FileNotFoundException("Resource \"" + file.getName() + "\" does not exist in group \"" + group + '\"');
        }
        if (!file.delete()) {
            throw new IOException("Error deleting file \"" + file.getAbsolutePath() + '"');
        }
    }

    public static void removeModule(String moduleName) {
        // An unknown module name is ignored. The module's directory and files on disk are left
        // untouched.
        Cartridge cartridge = CARTRIDGES_BY_MODULE.remove(moduleName);
        if (cartridge != null) {
            cartridge.removeGroup(SYSTEM + moduleName);
        }
    }

    @NotNull
    public static FileInputStream get(@NotNull String group, @NotNull String name) throws FileNotFoundException {
        // Because this uses the non-storing lookup, an unknown system module is read from the
        // default cartridge without being registered.
        return new FileInputStream(resolveChild(getDirectory(group), name));
    }

    @NotNull
    public static OutputStream store(@NotNull String group, @NotNull String name) throws IOException {
        // Passing true registers an unknown system module with the default cartridge before any
        // file is written, even if creating the stream then fails.
        final File dir = getDirectory(group, true);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Can't create directory: " + dir.getPath());
            }
        }
        File newFile = resolveChild(dir, name);
        // A nested name such as "a/b.xml" needs its parent directories created, and resolveChild
        // has already kept them inside dir.
        if (name.contains("/") || name.contains("\\")) {
            File parent = newFile.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("Can't create directory: " + parent.getPath());
                }
            }
        }
        // The caller owns the stream and must close it. No listener event is sent here.
        return new FileOutputStream(newFile);
    }

    public static void delete(@NotNull String group, @Nullable String name) throws IOException {
        final File dir = getDirectory(group);
        if (!dir.exists()) {
            throw new IOException("Group \"" + group + "\" does not exist");
        }
        if (name == null) {
            // Delete all files
            final File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFile(group, file);
                }
            }
        } else {
            deleteFile(group, dir, name);
        }

        String moduleName = dir.getName();
        // delete is attempted for every group and succeeds only on an empty directory. Only for
        // "system:" groups does that success also unregister the module.
        if (dir.delete() && group.startsWith(SYSTEM)) {
            // The directory was empty and is gone, so unregister the module
            removeModule(moduleName);
        }
    }
}
