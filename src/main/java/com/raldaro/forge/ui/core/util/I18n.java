/*
 * Looks up localized strings from a resource bundle through a given class loader. Missing bundles
 * or keys are logged, and a visible placeholder is returned instead of an exception.
 */
package com.raldaro.forge.ui.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class I18n {

    private static final Log LOG = LogFactory.getLog(I18n.class);

    private final String baseName;
    private final ClassLoader classLoader;

    public I18n(@NotNull String baseName, @NotNull ClassLoader classLoader) {
        this.baseName = baseName;
        this.classLoader = classLoader;
    }

    public static @NotNull I18n getInstance(@NotNull String pkg, @NotNull Class<?> baseClass) {
        // The bundle base name is the package plus ".strings", resolved with the loader of the
        // given class.
        return new I18n(pkg + ".strings", baseClass.getClassLoader());
    }

    public @NotNull String getString(@NotNull Locale locale, @NotNull String key) {

        ResourceBundle bundle = null;
        try {
            // Looked up on every call; a missing bundle is logged, and the code falls through to
            // the placeholder.
            bundle = ResourceBundle.getBundle(baseName, locale, classLoader);
        } catch (MissingResourceException e) {
            LOG.error("Can't find resource bundle with baseName " + baseName, e);
        }

        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                LOG.error("Can't find key " + key + " in resource bundle " + baseName, e);
            }
        }

        // Reached when the bundle or key is missing: key "title" gives "???title???".
        return "???" + key + "???";
    }

    public @NotNull String getString(@NotNull Locale locale, @NotNull String key, Object... arguments) {
        // A placeholder is also passed through MessageFormat, so the arguments are applied to it
        // too.
        return MessageFormat.format(getString(locale, key), arguments);
    }
}
