package com.raldaro.wcf.datasupport.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementations return the fallback, which may be null, when the key has no string.
 */
public interface StringLoader {
    /** Retrieve a localized string for the given locale and key. */
    @Nullable
    public String getString(@NotNull Locale locale, @NotNull String key, @Nullable String fallback);
}
