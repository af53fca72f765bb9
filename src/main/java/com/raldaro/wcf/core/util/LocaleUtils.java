package com.raldaro.wcf.core.util;

import com.raldaro.wcf.core.util.jibx.Serializers;
import com.raldaro.wcf.services.I18nService;
import com.raldaro.wcf.services.Registry;

public class LocaleUtils extends com.raldaro.forge.ui.core.util.LocaleUtils {
    /**
     * Resolved once, when this class initializes.
     */
    public static final I18nService I18N_SERVICE = Registry.getInstance(I18nService.class);
    private LocaleUtils() {
    }

    /**
     * tell if specified locale is supported
     *
     * @param localeName name of the locale
     * @return true if supported - <strong>no FALLBACK will be applied</strong>
     */
    public static boolean isSupported(String localeName) {
        // The name is first turned into a Locale, so the match depends on Locale equality with a
        // configured locale.
        return I18N_SERVICE.getLocales().contains(Serializers.deserializeLocale(localeName));
    }
}
