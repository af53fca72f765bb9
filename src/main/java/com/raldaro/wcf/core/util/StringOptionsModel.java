/*
 * Offers plain string options where each string is both the submitted value and the key for its
 * displayed text. The text is translated through I18n when one is given.
 */
package com.raldaro.wcf.core.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringOptionsModel implements OptionsModel<String> {
    private final I18n i18n;
    private final Collection<String> options;

    /**
     * Arrays.asList wraps the varargs array, so this collection is fixed-size; calling with no
     * strings gives an empty model.
     */
    public StringOptionsModel(I18n i18n, String... options) {
        this.i18n = i18n;
        this.options = Arrays.asList(options);
    }

    public StringOptionsModel(I18n i18n, Collection<String> options) {
        this.i18n = i18n;
        this.options = options;
    }

    public boolean isEmpty() {
        return options.isEmpty();
    }

    @NotNull
    @Override
    public Collection<String> getOptions() {
        return options;
    }

    @NotNull
    @Override
    public String getValue(@NotNull String option) {
        return option;
    }

    @NotNull
    @Override
    public String getText(@NotNull Locale locale, @NotNull String option) {
        // With no I18n the option itself is shown; otherwise it is looked up as a message key for
        // the locale.
        return i18n == null ? option : i18n.getString(locale, option);
    }

    @Nullable
    @Override
    public String getTooltip(@NotNull Locale locale, @NotNull String option) {
        return null;
    }
}
