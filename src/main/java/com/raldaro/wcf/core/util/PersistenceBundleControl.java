package com.raldaro.wcf.core.util;

import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class to load the persisted language resource bundles.
 *
 */
public class PersistenceBundleControl extends ResourceBundle.Control {
    /**
     * Passed to ResourceBundle.getBundle so that bundles come from the persistence service.
     */
    public static final PersistenceBundleControl INSTANCE = new PersistenceBundleControl();
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    private PersistenceBundleControl() {
    }

    /**
     * We only support loading from persistence
     *
     * @param baseName
     * @return FORMAT_PROPERTIES
     */
    public List<String> getFormats(final String baseName) {
        // Only the properties format is offered, so newBundle is never asked to load a class-based
        // bundle.
        return FORMAT_PROPERTIES;
    }

    public ResourceBundle newBundle(@NotNull final String baseName, @NotNull final Locale locale, @NotNull final String format, @NotNull final ClassLoader loader,
                                    final boolean reload) throws IllegalAccessException, InstantiationException, IOException {

        // names[0] is the resource directory and names[1] is the file path within it.
        final String[] names = extractNames(baseName, locale);
        InputStream is = null;
        try {
            is = PERSISTENCE_SERVICE.get(names[0], names[1]);
            return new PropertyResourceBundle(is);
        } catch (final FileNotFoundException e) {
            // resource not available in persistence - just return an empty result
            return new EmptyBundle();
        } finally {
            // Runs after PropertyResourceBundle has read the stream, and also when the stream was
            // never opened.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Cached bundles are checked for reload on every access.
     *
     * @param baseName
     * @param locale
     * @return 0
     */
    public long getTimeToLive(final String baseName, final Locale locale) {
        // A time to live of 0 makes ResourceBundle check the cached bundle through needsReload on
        // every fetch.
        return 0L;
    }

    public boolean needsReload(@NotNull final String baseName, @NotNull final Locale locale, @NotNull final String format, @NotNull final ClassLoader loader,
                               @NotNull final ResourceBundle bundle, final long loadTime) {
        final String[] names = extractNames(baseName, locale);
        try {
            // Reload only when the persisted copy changed after this bundle was loaded.
            return loadTime < PERSISTENCE_SERVICE.getLastModifiedTime(names[0], names[1]);
        } catch (final FileNotFoundException e) {
            // resource not available in persistence - nothing to reload
            return false;
        } catch (final IOException e) {
            // Any other read failure forces a reload rather than keeping a possibly stale bundle.
            return true;
        }
    }

    /**
     * Extracts the names of the resource directory (argument 0) and bundle name (argument 1). It is possible to
     * specify just the resource directory, in which case the bundle name is the localized "strings" properties file.
     * <p/>
     * The actual name loaded from the resources directory is
     * <code>[sub path/]strings_&lt;locale&gt;.properties</code>.
     *
     * @param baseName Base directory name for a bundle.
     * @param locale   The required locale.
     * @return An array of 2 {@link String}. The first element refers to the resource directory name, and the second element refers to the bundle file name (including the ".properties" extension).
     */
    @NotNull
    private String[] extractNames(@NotNull final String baseName, @NotNull final Locale locale) {
        String rsrc;
        String bundle;

        // Only the first '/' splits. With Locale.GERMAN, "reports" gives {"reports",
        // "strings_de.properties"} and "reports/sub/x" gives {"reports",
        // "sub/x/strings_de.properties"}.
        final int separatorIndex = baseName.indexOf('/');
        if (separatorIndex == -1) {
            rsrc = baseName;
            bundle = toBundleName("strings", locale) + ".properties";
        } else {
            rsrc = baseName.substring(0, separatorIndex);
            bundle = baseName.substring(separatorIndex + 1) + '/' + toBundleName("strings", locale)
                    + ".properties";
        }
        return new String[]{rsrc, bundle};
    }

    /**
     * Used to return null when the given resource bundle either does not exist (or is not loadable) for a locale.
     */
    private static class EmptyBundle extends ResourceBundle {
        protected Object handleGetObject(final String key) {
            return null;
        }

        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    }
}
