/*
 * Immutable key for a theme made of its name, locale and size, used for equality and hashing and
 * for writing a "name/locale/size" path into a StringBuilder or Appendable. getThemeHierarchyNames
 * builds an ordered list of lookup names from most to least specific, combining the size with the
 * locale names that getLocaleHierarchy derives.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class ThemeId {
    private final String themeName;
    private final Locale themeLocale;
    private final Theme.Size themeSize;

    public ThemeId(@NotNull String name, @NotNull final Locale locale, @NotNull final Theme.Size size) {
        themeName = name;
        themeLocale = locale;
        themeSize = size;
    }

    @NotNull
    public String getName() {
        return themeName;
    }

    @NotNull
    public Locale getLocale() {
        return themeLocale;
    }

    @NotNull
    public Theme.Size getSize() {
        return themeSize;
    }

    @NotNull
    public StringBuilder appendPath(@NotNull final StringBuilder sb) {
        // The locale prints through Locale.toString, so an English/US locale appears as en_US
        // between the slashes.
        return sb.append(themeName).append('/').append(themeLocale).append('/').append(themeSize);
    }

    @NotNull
    public Appendable appendPath(@NotNull final Appendable out) throws IOException {
        return out.append(themeName).append('/').append(themeLocale.toString()).append('/').append(themeSize.toString());
    }

    /**
     * Size-prefixed names come first, then the bare size, then the bare locale names, and the list
     * always ends with a null entry. For locale en_US and a size that prints as "large" the result
     * is large_en_US, large_en, large, en_US, en, null.
     */
    @NotNull
    public List<String> getThemeHierarchyNames() {
        // Calculate theme name list
        final List<String> names = new ArrayList<String>();

        final List<String> locale_names = getLocaleHierarchy();
        final String size = themeSize.toString();
        // A size whose string is empty adds no size-prefixed names, leaving only the locale names
        // and the null.
        if (!StringUtils.isEmpty(size)) {
            for (final String locale_name : locale_names) {
                names.add(size + '_' + locale_name);
            }
            names.add(size);
        }
        for (String locale_name : locale_names) {
            names.add(locale_name);
        }
        names.add(null);
        return names;
    }

    @NotNull
    private List<String> getLocaleHierarchy() {
        final List<String> locale_list = new ArrayList<String>();
        final String locale_var = themeLocale.getVariant();
        final String locale_coun = themeLocale.getCountry();
        final String locale_lang = themeLocale.getLanguage();
        final boolean has_var = StringUtils.isNotBlank(locale_var);
        final boolean has_coun = StringUtils.isNotBlank(locale_coun);
        final boolean has_lang = StringUtils.isNotBlank(locale_lang);
        // Checks run from variant to country to language, so the list runs from most to least
        // specific; blank parts add nothing, and a locale with no language, country or variant
        // yields an empty list.
        if (has_var) {
            locale_list.add(locale_lang + '_' + locale_coun + '_' + locale_var);
        }
        if (has_coun) {
            locale_list.add(locale_lang + '_' + locale_coun);
        }
        if (has_lang) {
            locale_list.add(locale_lang);
        }
        return locale_list;
    }

    /**
     * Generates an identification string; useful for debugging.
     *
     * @return an identification string.
     */
    @Override
    public String toString() {
        return "themeName=" + themeName + " themeLocale=" + themeLocale + " themeSize=" + themeSize;
    }

    /**
     * Two theme ids are the same when the values they carry match.
     *
     * @param obj To this object.
     * @return 'true' if they match otherwise 'false'.
     */
    @Override
    public boolean equals(final Object obj) {

        // not the same class then not equal
        if (!(obj instanceof ThemeId)) {
            return false;
        }

        // compare remaining property values
        final ThemeId other = (ThemeId)obj;
        // No null checks are made, because the constructor requires all three fields to be
        // non-null.
        return themeName.equals(other.themeName) && themeLocale.equals(other.themeLocale) &&
            themeSize.equals(other.themeSize);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using multiplier 23, so equal ids
        // always hash alike.
        return (themeName.hashCode() * 23 + themeLocale.hashCode()) * 23 + themeSize.hashCode();
    }

}
