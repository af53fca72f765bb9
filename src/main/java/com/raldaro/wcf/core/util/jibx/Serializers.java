package com.raldaro.wcf.core.util.jibx;

import com.raldaro.forge.ui.core.util.LocaleUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Text forms of values stored in settings and definitions.
 */
public class Serializers {

    private Serializers() {
    }

    /**
     * Reads a locale stored by Locale.toString, e.g. "en_US".
     */
    @NotNull
    public static Locale deserializeLocale(@NotNull String text) {
        return LocaleUtils.deserialize(text);
    }
}
