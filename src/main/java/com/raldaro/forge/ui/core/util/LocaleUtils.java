package com.raldaro.forge.ui.core.util;

import com.raldaro.forge.ui.core.services.I18nService;
import com.raldaro.wcf.services.Registry;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Locales: their text form, and the choice of a supported locale for a request.
 */
public class LocaleUtils {

    protected LocaleUtils() {
    }

    /**
     * The first of the wanted locales (in order of preference) that the I18nService supports, or
     * else the first whose language it supports; English when none is.
     */
    @NotNull
    public static Locale selectSupported(@NotNull List<Locale> wanted) {
        Set<Locale> supported = Registry.getInstance(I18nService.class).getLocales();
        for (Locale locale : wanted) {
            if (supported.contains(locale)) {
                return locale;
            }
        }
        for (Locale locale : wanted) {
            Locale language = new Locale(locale.getLanguage());
            if (supported.contains(language)) {
                return language;
            }
        }
        return Locale.ENGLISH;
    }

    /**
     * The text form of a locale, as Locale.toString gives it: "en", "en_US", "en_US_POSIX".
     */
    @NotNull
    public static String serialize(@NotNull Locale locale) {
        return locale.toString();
    }

    /**
     * Reads the text form written by {@link #serialize(Locale)}.
     */
    @NotNull
    public static Locale deserialize(@NotNull String text) {
        String[] parts = text.trim().split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}
