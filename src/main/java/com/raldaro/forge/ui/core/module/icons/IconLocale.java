/*
 * Holds one locale branch of an icon's variant tree, mapping theme names to IconTheme entries and
 * forwarding size lookups and updates to the named theme. A theme name that is null or absent
 * falls back to "base". Property access exposes only the name and the theme list.
 */
package com.raldaro.forge.ui.core.module.icons;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IconLocale extends BaseStructure {

    public static final Type TYPE = NamespaceLoader.getType("IconLocale");
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));

    private String name;
    /**
     * Keyed by theme name in insertion order; addTheme replaces an existing theme with the same
     * name.
     */
    private Map<String, IconTheme> themes = new LinkedHashMap<>();

    public IconLocale(@NotNull final String name) {
        super(TYPE);
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public IconTheme getTheme(@NotNull final String themeName) {
        return themes.get(themeName);
    }

    public void addTheme(@NotNull final IconTheme theme) {
        themes.put(theme.getName(), theme);
    }

    @NotNull
    public String getEffectiveThemeName(@Nullable final String themeName) {
        // Returns the requested theme only if this locale has it, e.g. asking for "dark" when only
        // "base" is present gives "base".
        if (themeName != null && themes.containsKey(themeName)) {
            return themeName;
        } else {
            return "base";
        }
    }

    @NotNull
    public List<Integer> getSizes(@NotNull final String themeName, @Nullable final String stateName) {
        final IconTheme iconTheme = themes.get(themeName);
        // An unknown theme yields an empty integer list rather than null.
        return iconTheme != null ? iconTheme.getSizes(stateName) : DataListUtils.empty(StandardType.INTEGER_LIST);
    }

    public void setSizes(@NotNull final String themeName, @Nullable final String stateName, @NotNull final List<Integer> sizes) {
        final IconTheme iconTheme = themes.get(themeName);
        // Updates to an unknown theme are dropped, so setSizes never creates a theme.
        if (iconTheme != null) {
            iconTheme.setSizes(stateName, sizes);
        }
    }

    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("name".equals(propertyName)) {
            return getName();
        } else if ("themes".equals(propertyName)) {
            return new ArrayDataList<IconTheme>(IconTheme.LIST_TYPE, themes.values());
        } else {
            // Only name and themes are readable; any other property name is rejected with its type
            // path in the message.
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }
}
