package com.raldaro.wcf.datasupport.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A simple utility class to load locale strings from a properties file. This
 *  class gathers all matching strings in the same order used when loading the
 *  resource bundles. In particular, a properties file named strings.properties
 *  is loaded first. Then the file strings_<lang>.properties, where lang is the
 *  language prefix. Then strings_<lang>_<country>.properties, where country is
 *  the country prefix. Then strings_<lang>_<country>_<variant>.properties.
 */
public class LocaleBundle implements StringLoader {
    private static final Log LOG = LogFactory.getLog(LocaleBundle.class);
    private final String baseName;
    private final ClassLoader loader;

    private LocaleBundle(@NotNull String baseName, @NotNull ClassLoader loader) {
        this.baseName = baseName;
        this.loader = loader;
    }

    @Deprecated
    @NotNull
    public static LocaleBundle getInstance(@NotNull String pkg) {
        // Uses the calling thread's context class loader, so the result depends on which thread
        // makes the call.
        return getInstance(pkg, Thread.currentThread().getContextClassLoader());
    }

    @NotNull
    public static LocaleBundle getInstance(@NotNull String pkg, @NotNull ClassLoader loader) {
        // getProperties turns this base name straight into a resource path, so pkg must use '/'
        // separators. For example, "com/x" gives "com/x/strings". The same name is also passed to
        // ResourceBundle.
        return new LocaleBundle(pkg + "/strings", loader);
    }

    /**
     * Keys are locale suffixes ("" for the base file, then "en", then "en_US"), kept in first-seen
     * order, so the base file comes first. A suffix shared by several requested locales is loaded
     * only once; en_US and en_GB both need "" and "en". Files that do not exist are left out of
     * the map.
     */
    @NotNull
    public Map<String, Properties> getProperties(@NotNull final Set<Locale> locales) {
        final Map<String, Properties> results = new LinkedHashMap<String, Properties>();
        Set<String> loadedLocales = new HashSet<String>();
        for (Locale locale : locales) {
            final List<ResourceAndLocale> names = getBundleNames(locale);
            for (ResourceAndLocale pair : names) {
                final String resourceName = pair.getResource();
                final String stringLocale = pair.getLocale();
                if (!loadedLocales.contains(stringLocale)) {
                    // The suffix is marked before loading, so a file that fails to read is logged
                    // once and not retried for a later locale.
                    loadedLocales.add(stringLocale);
                    final InputStream is = loader.getResourceAsStream(resourceName);
                    if (is != null) {
                        try {
                            final Properties map = new Properties();
                            // Properties.load reads the stream as ISO-8859-1, so other characters
                            // must be written as unicode escapes.
                            map.load(is);
                            results.put(stringLocale, map);
                        } catch (IOException e) {
                            LOG.error(e.getMessage(), e);
                        } finally {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /** Retrieve a localized string for the given locale and key. */
    @Nullable
    public String getString(@NotNull Locale locale, @NotNull String key, @Nullable String fallback) {
        ResourceBundle bundle = null;
        try {
            // A missing bundle is logged and then treated like a missing key: either way the
            // caller's fallback is returned.
            bundle = ResourceBundle.getBundle(baseName, locale, loader);
        } catch (MissingResourceException ignored) {
            LOG.warn("Can't find resource bundle with baseName " + baseName);
        }
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** Returns the locale string (using getString) or '???<key>???' if the key is not found. If you
     *  need to do more than pass along the key then you'll need to use getString directly.
     */
    @NotNull
    public String getString(@NotNull Locale locale, @NotNull String key) {
        // The fallback is non-null and ResourceBundle.getString never returns null, so the result
        // is never null. A missing key shows up as ???key??? rather than failing.
        final String s = getString(locale, key, "???" + key + "???");
        assert s != null;
        return s;
    }

    @NotNull
    public String getHtmlString(@NotNull Locale locale, @NotNull String key) {
        // The ???key??? marker for a missing key is escaped too.
        return StringEscapeUtils.escapeHtml(getString(locale, key));
    }

    /** Helper method to calculate resource bundle names, following the same search order as
     *  ResourceBundle.
     *
     *  The base name alone comes first (an empty string if no base name is given). If the
     *  locale is empty, nothing else is added. Then the base name with the language is added,
     *  if the language is specified. Then the country is appended, if the country exists.
     *  Finally, if the variant exists, it is appended as well.
     *
     * @param locale - locale
     * @param baseName - base name
     * @return all the bundle file names that will be searched
     */
    @NotNull
    public static List<String> calculateBundleNames(@NotNull Locale locale, @Nullable String baseName) {
        final int MAX_BUNDLES_SEARCHED = 3;
        List<String> names = new ArrayList<String>(MAX_BUNDLES_SEARCHED);
        if (baseName != null) {
            names.add(baseName);
        } else {
            names.add("");
        }
        String language = locale.getLanguage();
        int languageLength = language.length();
        String country = locale.getCountry();
        int countryLength = country.length();
        String variant = locale.getVariant();
        int variantLength = variant.length();
        // With baseName "strings" and en_US this gives strings, strings_en, strings_en_US. With a
        // null base name the same locale gives "", "en", "en_US", the bare suffixes that
        // getBundleNames relies on.
        if (languageLength + countryLength + variantLength == 0) {
            // The locale is "", "", "".
            return names;
        }
        final StringBuilder temp = new StringBuilder(64);
        // Without a base name no leading underscore is added, so the entries start with the
        // language.
        if (baseName != null) {
            temp.append(baseName);
            temp.append('_');
        }
        temp.append(language);
        // An empty language is still appended to temp. A country-only locale therefore yields
        // names like strings__US, and a variant without a country gives en__var.
        if (languageLength > 0) {
            names.add(temp.toString());
        }
        if (countryLength + variantLength == 0) {
            return names;
        }
        temp.append('_');
        temp.append(country);
        if (countryLength > 0) {
            names.add(temp.toString());
        }
        if (variantLength == 0) {
            return names;
        }
        temp.append('_');
        temp.append(variant);
        names.add(temp.toString());
        return names;
    }

    /** Retrieves the bundle names applicable to the given locale. */
    @NotNull
    private List<ResourceAndLocale> getBundleNames(@NotNull final Locale locale) {
        // A null base name gives bare locale suffixes, which double as the keys of getProperties.
        final List<String> locales = calculateBundleNames(locale, null);
        List<ResourceAndLocale> results = new ArrayList<ResourceAndLocale>();
        for (String stringLocale : locales) {
            final StringBuilder resourceName = new StringBuilder(baseName);
            if (StringUtils.isNotBlank(stringLocale)) {
                resourceName.append('_').append(stringLocale);
            }
            // For example, suffix "en_US" gives com/x/strings_en_US.properties, and the blank
            // suffix gives com/x/strings.properties.
            resourceName.append(".properties");
            final ResourceAndLocale pair = new ResourceAndLocale(resourceName.toString(), stringLocale);
            results.add(pair);
        }
        return results;
    }

    /**
     * Pairs a resource path with the locale suffix it was built from.
     */
    private static class ResourceAndLocale {
        private final String resource;
        private final String locale;

        private ResourceAndLocale(final String resource, final String locale) {
            this.resource = resource;
            this.locale = locale;
        }

        public String getResource() {
            return resource;
        }

        public String getLocale() {
            return locale;
        }
    }
}
