/*
 * Looks up localized strings by base bundle name, loading bundles either through a class loader
 * (the thread's context loader by default) or through a ResourceBundle.Control. The lenient
 * getString path logs failures when the shared showErrors flag is on and returns "???key???"
 * instead of throwing. The formatting and HTML variants build on that result, while
 * getStringFromBundle(locale, key) lets MissingResourceException propagate.
 */
package com.raldaro.wcf.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Looks up localized strings from resource bundles.
 */
public class I18n {

    private final String baseName;
    private final ClassLoader classLoader;
    private final ResourceBundle.Control control;

    private static final Log LOG = LogFactory.getLog(I18n.class);

    /**
     * This flag is static, so setLogErrors switches logging for every instance at once. The static
     * getStringFromBundle ignores it and uses its own logErrors argument instead.
     */
    private static boolean showErrors = true;

    public I18n(@NotNull String baseName) {
        this(baseName, Thread.currentThread().getContextClassLoader());
    }

    public I18n(@NotNull String baseName, @NotNull ClassLoader classLoader) {
        this.baseName = baseName;
        this.classLoader = classLoader;
        // Exactly one of classLoader and control is set. getResourceBundle picks the getBundle
        // overload by checking whether control is null.
        control = null;
    }

    public I18n(@NotNull String baseName, @NotNull ResourceBundle.Control control) {
        this.baseName = baseName;
        this.control = control;
        this.classLoader = null;
    }

    @NotNull
    public String getBaseName() {
        return baseName;
    }

    public static void setLogErrors(boolean logErrors) {
        showErrors = logErrors;
    }

    @NotNull
    public static I18n getInstance(@NotNull final String pkg){
        // Appends ".strings" to the package name, so "com.example" loads bundles named
        // "com.example.strings".
        return new I18n(pkg + ".strings");
    }

    @NotNull
    public static String getStringFromBundle(@NotNull Locale locale, @NotNull String baseName, @NotNull ClassLoader classLoader, @NotNull String key, boolean logErrors) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(baseName, locale, classLoader);
        } catch (MissingResourceException e) {
            if (logErrors) {
                LOG.error("Can't find resource bundle with baseName " + baseName, e);
            }
        }
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                if (logErrors) {
                    LOG.error("Can't find key " + key + " in resource bundle " + baseName, e);
                }
            }
        }
        // Placeholder returned for a missing bundle or key; for example, key "title" gives
        // "???title???".
        return "???" + key + "???";
    }

    @NotNull
    public ResourceBundle getResourceBundle(@NotNull Locale locale) throws MissingResourceException {
        return control == null ? ResourceBundle.getBundle(baseName, locale, classLoader) : ResourceBundle.getBundle(baseName, locale, control);
    }

    @NotNull
    public String getStringFromBundle(@NotNull Locale locale, @NotNull String key) throws MissingResourceException {
        return getResourceBundle(locale).getString(key);
    }

    @NotNull
    public String getString(@NotNull Locale locale, @NotNull String key) {
        ResourceBundle bundle = null;
        try {
            bundle = getResourceBundle(locale);
        } catch (MissingResourceException e) {
            if (showErrors) {
                LOG.error("Can't find resource bundle with baseName " + baseName, e);
            }
        }
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                if (showErrors) {
                    LOG.error("Can't find key " + key + " in resource bundle " + baseName, e);
                }
            }
        }
        return "???" + key + "???";
    }

    @NotNull
    public String getString(@NotNull Locale locale, @NotNull String key, Object... arguments) {
        // Formats whatever getString returned, so a missing key still yields its placeholder. As
        // in any MessageFormat pattern, single quotes in the text act as quoting characters.
        return MessageFormat.format(getString(locale, key), arguments);
    }

    @NotNull
    public String getHtmlString(@NotNull Locale locale, @NotNull String key) {
        return StringEscapeUtils.escapeHtml(getString(locale, key));
    }

    @NotNull
    public String getHtmlString(@NotNull Locale locale, @NotNull String key, Object... arguments) {
        // Escapes after formatting, so the argument values are HTML-escaped as well as the pattern
        // text.
        return StringEscapeUtils.escapeHtml(getString(locale, key, arguments));
    }
}
