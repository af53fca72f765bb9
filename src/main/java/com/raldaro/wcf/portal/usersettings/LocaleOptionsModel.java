/*
 * Builds the options from the locales the registry's I18nService reports, sorted by their toString
 * form. Each option submits that form as its value and is shown by the option's name in the
 * viewer's locale, with no tooltip.
 */
package com.raldaro.wcf.portal.usersettings;

import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.services.I18nService;
import com.raldaro.wcf.services.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The locales the application supports, for the user's choice of a locale; each shown by its name in the user's locale.
 */
class LocaleOptionsModel implements OptionsModel<Locale> {

    @NotNull
    public Collection<Locale> getOptions() {
        // A new list is built on every call, so the service's collection is never sorted in place
        // and any change to it appears on the next call.
        List<Locale> locales = new ArrayList<Locale>(Registry.getInstance(I18nService.class).getLocales());
        Collections.sort(locales, new Comparator<Locale>() {
            public int compare(Locale o1, Locale o2) {
                // Comparing toString forms puts the language first and the country after it, e.g.
                // "de" < "de_AT" < "en" < "en_GB".
                return o1.toString().compareTo(o2.toString());
            }
        });
        return locales;
    }

    @NotNull
    public String getValue(Locale locale) {
        return locale.toString();
    }

    @NotNull
    public String getText(@NotNull Locale locale, Locale option) {
        // The first argument is the viewer's locale and the second the option, so a German option
        // shown to an English viewer reads "German".
        return option.getDisplayName(locale);
    }

    @Nullable
    public String getTooltip(@NotNull Locale locale, Locale option) {
        return null;
    }
}
