/*
 * Loads, edits and saves per-locale string properties for one named resource group, reading and
 * writing them through the registry's PersistenceService. getInstance keeps one instance per
 * group. Each instance caches one MutableResourceBundle per Locale, and that bundle is the head of
 * a parent chain built from the locale's candidate file names, so a lookup starts at the last
 * candidate name and falls back through the earlier ones. Edits change only the in-memory bundles
 * and reach persistence when storeBundles is called. A listener registered at class load clears a
 * group's cache when a matching strings resource is updated or removed, unless that group is
 * storing at the time.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.core.util.collections.SortedProperties;
import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.datasupport.util.StringLoader;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.event.ResourceEvent;
import com.raldaro.wcf.services.event.ResourceListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceBundle implements StringLoader {
    private static final Log LOG = LogFactory.getLog(ResourceBundle.class);

    /**
     * Resolved once at class load; every read, store and delete for every group goes through this
     * one service.
     */
    private static final PersistenceService persistenceService = Registry.getInstance(PersistenceService.class);

    /**
     * One instance per group name; guarded by locking this map in getInstance and removeInstance.
     */
    private static final Map<String, ResourceBundle> cachedResourceBundles = new HashMap<>();

    /**
     * Memo of candidate file names per locale, filled lazily by getBundleNames; the stored lists
     * already carry SUFFIX.
     */
    private static final Map<Locale, List<String>> bundlesNames = new HashMap<>();

    private static final String BASE_NAME = "strings";

    private static final String SUFFIX = ".properties";

    static {
        // Registered before any instance exists; events reach instances through getInstance, so an
        // event for a group with no instance yet creates one.
        Listener listener = new Listener();
        Registry.getInstance(PersistenceService.class).addResourceListener(listener);
    }

    private final String resourceGroup;

    /**
     * True only while storeBundles runs; the listener checks it so persistence events caused by
     * this instance's own writes don't clear the cache being written.
     */
    private boolean storingResources = false;

    /**
     * Maps each locale to the head of its chain; distinct locales may share parent objects because
     * getCachedBundle reuses loaded bundles by name. Compound steps lock the map itself, since the
     * synchronized wrapper guards only single calls.
     */
    private final Map<Locale, MutableResourceBundle> bundleCache =
            Collections.synchronizedMap(new HashMap<Locale, MutableResourceBundle>());

    private ResourceBundle(@NotNull String resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

    /**
     * Lookup and insertion happen under one lock, so concurrent callers for the same group always
     * get the same object until removeInstance drops it.
     */
    public static ResourceBundle getInstance(@NotNull String resourceGroup) {
        synchronized (cachedResourceBundles) {
            ResourceBundle resourceBundle = cachedResourceBundles.get(resourceGroup);
            if (resourceBundle == null) {
                resourceBundle = new ResourceBundle(resourceGroup);
                cachedResourceBundles.put(resourceGroup, resourceBundle);
            }
            return resourceBundle;
        }
    }

    /**
     * After removal, a later getInstance for the same group builds a fresh instance. Only bundles
     * currently cached are deleted from persistence.
     */
    public static void removeInstance(@NotNull ResourceBundle resourceBundle) throws IOException {
        synchronized (cachedResourceBundles) {
            cachedResourceBundles.remove(resourceBundle.resourceGroup);
            resourceBundle.deleteBundles();
        }
    }

    /**
     * The next getBundle for each locale reloads from persistence, so any edits not yet stored are
     * lost.
     */
    public void clearCache() {
        synchronized (bundleCache) {
            bundleCache.clear();
        }
    }

    public void storeBundles() throws IOException {
        synchronized (bundleCache) {
            // The flag is cleared in finally so it resets even if a store throws; locales after a
            // failing one are not stored.
            storingResources = true;
            try {
                // Only each locale's head bundle is stored, not its parents; a parent edited
                // through another head is written only if it is also the head for some cached
                // locale.
                for (Locale locale : bundleCache.keySet()) {
                    MutableResourceBundle bundle = bundleCache.get(locale);
                    bundle.store();
                }
            } finally {
                storingResources = false;
            }
        }
    }

    public void deleteBundles() throws IOException {
        synchronized (bundleCache) {
            for (Locale locale : bundleCache.keySet()) {
                MutableResourceBundle bundle = bundleCache.get(locale);
                // Deletes a head only when its name is the exact name built for its locale, so a
                // fallback head, such as a base bundle cached for a locale with no file of its
                // own, stays in persistence.
                if (bundle.getResourceName().equals(calculateBundleName(locale))) {
                    bundle.delete();
                }
            }

            bundleCache.clear();
        }
    }

    public void setString(@NotNull String key, @Nullable String value) {
        // Writes into the Locale.ROOT bundle, creating it if needed.
        setString(Locale.ROOT, key, value);
    }

    public void setString(@NotNull Locale locale, @NotNull String key, @Nullable String value) {
        if(key == null || locale == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }

        // Passing true makes the head carry this locale's exact name, so the write lands in the
        // locale's own bundle rather than a fallback; a null value removes the key.
        MutableResourceBundle workingBundle = getBundle(locale, true);
        if (workingBundle != null) {
            workingBundle.setString(key, value);
        } else {
            throw new MissingResourceException("Can't find resource for bundle: " + BASE_NAME + " for locale " +
                    locale + " for: " + resourceGroup, BASE_NAME, key);
        }
    }

    /**
     * Reuses a root key under the prefix that already holds the same string, or adds the string
     * under a new indexed key, and returns that key.
     */
    @NotNull
    public String addStringWithKeyPrefix(@NotNull String prefix, @NotNull String string) {
        if (prefix == null || string == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }

        MutableResourceBundle workingBundle = getBundle(Locale.ROOT, true);
        if (workingBundle != null) {
            return workingBundle.addStringWithKeyPrefix(prefix, string);
        } else {
            throw new MissingResourceException("Can't find resource for bundle: " + BASE_NAME + " for locale " +
                    Locale.ROOT + " for: " + resourceGroup, BASE_NAME, null);
        }
    }

    /**
     * Returns only the head bundle's own entries, without inherited ones; since creation is not
     * enforced, the head may be a fallback bundle. Throws if no bundle could be loaded.
     */
    @NotNull
    public Map<Object, Object> getPropertiesMap(@NotNull Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("Locale cannot be null");
        }

        MutableResourceBundle workingBundle = getBundle(locale, false);
        if (workingBundle != null) {
            return workingBundle.getPropertiesMap();
        } else {
            throw new MissingResourceException("Can't find resource for bundle: " + BASE_NAME + " for locale " +
                    locale + " for: " + resourceGroup, BASE_NAME, "");
        }
    }

    /**
     * Replaces every entry of the root bundle, creating it if needed; nothing is persisted until
     * storeBundles.
     */
    public void setBaseProperties(Properties properties) {
        MutableResourceBundle baseBundle = getBundle(Locale.ROOT, true);
        assert baseBundle != null;
        baseBundle.setProperties(properties);
    }

    /**
     * A missing key or missing bundle yields defaultValue, which may be null; the miss is logged
     * only at trace level.
     */
    @Nullable
    public String getString(@NotNull Locale locale, @NotNull String key, @Nullable String defaultValue) {
        if(key == null || locale == null) {
            throw new IllegalArgumentException("Input parameters cannot be null");
        }

        String resultValue = defaultValue;

        try {
            resultValue = getString(locale, key);
        } catch (MissingResourceException ignored) {
            LOG.trace("Unable to find value to the key: " + key + " in the " +
                BASE_NAME + " resource bundle" + " for locale: " + locale + " for: " + resourceGroup);
        }

        return resultValue;
    }

    /**
     * Walks from the locale's head up its parent chain and throws MissingResourceException if no
     * bundle loaded or no bundle in the chain has the key.
     */
    @NotNull
    public String getString(@NotNull Locale locale, @NotNull String key) throws MissingResourceException {
        if(locale == null) {
            throw new IllegalArgumentException("Locale must not be null.");
        }

        final MutableResourceBundle workingBundle = getBundle(locale, false);
        if (workingBundle == null) {
            throw new MissingResourceException("Unable to find base resource bundle for: " + resourceGroup +
                    " with base name: " + BASE_NAME, null, null);
        }

        return workingBundle.getString(key);
    }

    /**
     * The last candidate name is taken as the locale's exact bundle name; an empty list is treated
     * as an error.
     */
    @NotNull
    private static String getExactBundleName(@NotNull Locale locale) {
        List<String> names = getBundleNames(locale);
        if (names.isEmpty()) {
            throw new IllegalStateException("No bundle names provided for searching.");
        }
        return names.get(names.size() - 1);
    }

    @Nullable
    private MutableResourceBundle getBundle(@NotNull Locale locale, boolean enforceBundleCreation) {
        String exactResourceName = getExactBundleName(locale);
        MutableResourceBundle resultBundle;
        synchronized (bundleCache) {
            resultBundle = bundleCache.get(locale);
            if (resultBundle == null || (enforceBundleCreation && !resultBundle.getResourceName().equals
                    (exactResourceName))) {
                List<String> names = getBundleNames(locale);
                MutableResourceBundle workingBundle = getResourceBundle(names);

                // Set only when a new bundle was created, because only then can other locales'
                // chains be missing it.
                boolean doReMap = false;
                if (((workingBundle == null) || !workingBundle.getResourceName().equals(exactResourceName)) &&
                        enforceBundleCreation) {
                    MutableResourceBundle bundle = new MutableResourceBundle(exactResourceName);
                    bundle.setParent(workingBundle);
                    workingBundle = bundle;
                    doReMap = true;

                }

                // When nothing could be loaded nothing is cached, so later calls try loading
                // again.
                if (workingBundle != null) {
                    resultBundle = workingBundle;
                    bundleCache.put(locale, workingBundle);
                    if (doReMap) {
                        reMapParents(locale);
                    }
                } else {
                    LOG.error("Unable to load resource bundle: " + BASE_NAME + " for: " + resourceGroup);
                }
            }
        }

        return resultBundle;
    }

    /**
     * Runs under the bundleCache lock held by getBundle. Each other cached locale whose candidate
     * list contains the new bundle's name rebuilds its chain; getCachedBundle now finds the new
     * in-memory bundle by name, so those chains link to it instead of skipping it.
     */
    private void reMapParents(Locale currectLocale) {
        String exactBundleName = getExactBundleName(currectLocale);

        for (Locale testLocale : bundleCache.keySet()) {
            if (!currectLocale.equals(testLocale)) {
                List<String> names = getBundleNames(testLocale);
                if (names.contains(exactBundleName)) {
                    MutableResourceBundle workingBundle = getResourceBundle(names);
                    bundleCache.put(testLocale, workingBundle);
                }
            }
        }
    }

    /**
     * For each name in order, reuses a bundle of that name already reachable from the cache or
     * loads it from persistence. Each found bundle gets the previous one as parent and becomes the
     * head. Names that fail with IOException are skipped, and reused bundles get their parent
     * reset here. Returns null if none load.
     */
    private MutableResourceBundle getResourceBundle(List<String> names) {
        MutableResourceBundle workingBundle = null;
        for (String name : names) {
            MutableResourceBundle resultBundle = null;
            InputStream is = null;
            try {
                MutableResourceBundle bundle = getCachedBundle(name);
                if (bundle == null) {
                    is = persistenceService.get(resourceGroup, name);
                    bundle = new MutableResourceBundle(is, name);
                }
                resultBundle = bundle;
            } catch (IOException ignored) {
            } finally {
                // Closes the stream whether or not loading succeeded; a null stream is allowed.
                IOUtils.closeQuietly(is);
            }

            if (resultBundle != null) {
                resultBundle.setParent(workingBundle);
                workingBundle = resultBundle;
            }
        }
        return workingBundle;
    }

    @Nullable
    private MutableResourceBundle getCachedBundle(@NotNull String resourceName) {
        MutableResourceBundle result = null;
        for (MutableResourceBundle bundle : bundleCache.values()) {
            MutableResourceBundle tempBundle = testBundle(bundle, resourceName);
            if (tempBundle != null) {
                result = tempBundle;
            }
        }

        return result;
    }

    @Nullable
    private static MutableResourceBundle testBundle(MutableResourceBundle testBundle,
                                                    @NotNull String resourceName) {
        MutableResourceBundle result = null;
        if (!testBundle.getResourceName().equals(resourceName)) {
            MutableResourceBundle parent = testBundle.getParent();
            if (parent != null) {
                result = testBundle(parent, resourceName);
            }
        } else {
            result = testBundle;
        }

        return result;
    }

    @NotNull
    private static List<String> getBundleNames(@NotNull Locale locale) {
        List<String> names = bundlesNames.get(locale);
        if (names == null) {
            names = LocaleBundle.calculateBundleNames(locale, BASE_NAME);
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                names.set(i, name + SUFFIX);
            }

            bundlesNames.put(locale, names);
        }

        return names;
    }

    @NotNull
    private static String calculateBundleName(@NotNull Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        StringBuilder name = new StringBuilder(BASE_NAME);
        if (language.length() > 0) {
            name.append('_');
            name.append(language);
        }

        if (country.length() > 0) {
            name.append('_');
            name.append(country);
        }

        if (variant.length() > 0) {
            name.append('_');
            name.append(variant);
        }

        name.append(SUFFIX);

        return name.toString();
    }

    /**
     * Non-static, so each bundle reaches its owning instance's group for persistence paths and
     * error messages; holds its own entries plus an optional parent for fallback.
     */
    public class MutableResourceBundle {
        private final Properties lookup = new SortedProperties();

        private final String resourceName;
        private MutableResourceBundle parent;

        public MutableResourceBundle(@NotNull String resourceName) {
            this.resourceName = resourceName;
        }

        /**
         * The caller owns the stream and must close it.
         */
        public MutableResourceBundle(@NotNull InputStream stream, @NotNull String resourceName) throws IOException {
            lookup.load(stream);
            this.resourceName = resourceName;
        }

        @NotNull
        public Map<Object, Object> getPropertiesMap() {
            // A read-only view of this bundle's own entries; parent entries are not included.
            return Collections.unmodifiableMap(lookup);
        }

        @NotNull
        public String getResourceName() {
            return resourceName;
        }

        public void setParent(MutableResourceBundle parent) {
            this.parent = parent;
        }

        @Nullable
        public MutableResourceBundle getParent() {
            return parent;
        }

        /**
         * Throws NullPointerException for a null key, and MissingResourceException when neither
         * this bundle nor any parent has it.
         */
        @NotNull
        public String getString(@NotNull String key) {
            if (key == null) {
                throw new NullPointerException();
            }

            String string = handleGetString(key);
            if (string == null) {
                throw new MissingResourceException("Unable to find value to the key: " + key + " in the " +
                        BASE_NAME + " resource bundle" +
                        " for: " + ResourceBundle.this.resourceGroup, null, key);
            }

            return string;
        }

        /**
         * Removing a key lets a parent's value for it show through on later lookups.
         */
        public void setString(@NotNull String key, @Nullable String value) {
            if (value == null) {
                lookup.remove(key);
            } else {
                lookup.put(key, value);
            }
        }

        private void setProperties(@NotNull Properties properties) {
            lookup.clear();
            lookup.putAll(properties);
        }

        @NotNull
        public String addStringWithKeyPrefix(@NotNull String prefix, @NotNull String string) {
            // Holding the Properties lock keeps the scan and the insert together against other
            // code that locks the same table, as Hashtable methods do.
            synchronized (lookup) {
                String key = null;

                // Only this bundle's own entries are scanned, not its parents'; the first match is
                // reused, so one string under one prefix keeps one key.
                for (Map.Entry<Object, Object> entry : lookup.entrySet()) {
                    String entryKey = (String)entry.getKey();
                    String entryString = (String)entry.getValue();

                    if (entryKey.startsWith(prefix) && entryString.equals(string)) {
                        key = entryKey;
                        break;
                    }
                }

                // Add the string to the resources
                if (key == null) {
                    // Search for a free index, starting at three quarters of the current size
                    int i = (int)(lookup.size() * .75);
                    // Example: with 8 entries the search starts at 6 and tries prefix6, prefix7
                    // and onward until a key is free.
                    do {
                        // Find an unused indexed key
                        key = prefix + String.valueOf(i++);
                    } while (lookup.containsKey(key));

                    // Added only in memory; storeBundles persists it.
                    lookup.put(key, string);
                }

                return key;
            }
        }

        /**
         * The stream is closed even if writing fails, and the IOException still propagates.
         */
        public void store() throws IOException {
            OutputStream os = null;

            try {
                os = persistenceService.store(resourceGroup, this.resourceName);
                lookup.store(os, null);
            } finally {
                IOUtils.closeQuietly(os);
            }
        }

        /**
         * Removes the persisted copy only; in-memory entries stay until the cache is cleared.
         */
        public void delete() throws IOException {
            persistenceService.delete(resourceGroup, this.resourceName);
        }

        /**
         * Own entries come first, then the parent's lookup recursively, so the nearest bundle in
         * the chain wins.
         */
        protected String handleGetString(@NotNull String key) {
            String string = (String)lookup.get(key);

            if (string == null && parent != null) {
                string = parent.handleGetString(key);
            }

            return string;
        }
    }

    private static class Listener implements ResourceListener {
        public void resourceUpdated(ResourceEvent evt) {
            resetCachedBundles(evt);
        }

        public void resourceRemoved(ResourceEvent evt) {
            resetCachedBundles(evt);
        }

        /**
         * Reacts only to names that start with BASE_NAME and end with SUFFIX, and skips the clear
         * while the group is storing its own bundles.
         */
        private static void resetCachedBundles(ResourceEvent evt) {
            String name = evt.getName();
            if (name.startsWith(BASE_NAME) && name.endsWith(SUFFIX)) {
                ResourceBundle bundle = getInstance(evt.getGroup());
                if (!bundle.storingResources) {
                    bundle.clearCache();
                }
            }
        }
    }
}
