/*
 * Offers options given as string arrays, where element 0 is the submitted value and element 1 is
 * the text key.
 */
package com.raldaro.wcf.core.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringArrayOptionsModel implements OptionsModel<String[]> {
    private final I18n i18n;
    private final Collection<String[]> options;

    /**
     * Arrays.asList wraps the outer array, so the option collection is fixed-size.
     */
    public StringArrayOptionsModel(I18n i18n, String[][] options) {
        this.i18n = i18n;
        this.options = Arrays.asList(options);
    }

    public StringArrayOptionsModel(I18n i18n, Collection<String[]> options) {
        this.i18n = i18n;
        this.options = options;
    }

    @NotNull
    @Override
    public Collection<String[]> getOptions() {
        return options;
    }

    @NotNull
    @Override
    public String getValue(@NotNull String[] option) {
        return option[0];
    }

    @NotNull
    @Override
    public String getText(@NotNull Locale locale, @NotNull String[] option) {
        // For {"c", "label.c"} the text is i18n.getString(locale, "label.c"), or the raw "label.c"
        // when no I18n was given. Arrays shorter than two elements throw here.
        return i18n == null ? option[1] : i18n.getString(locale, option[1]);
    }

    @Nullable
    @Override
    public String getTooltip(@NotNull Locale locale, @NotNull String[] option) {
        return null;
    }
}
