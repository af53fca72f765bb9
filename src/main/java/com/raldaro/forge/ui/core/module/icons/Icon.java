/*
 * Holds an icon definition whose image variants are recorded from resource names as a tree of
 * locale, theme and state entries, each state holding a sorted list of integer sizes.
 * processResourceName builds that tree from five-part names, getIconPath rebuilds the same names
 * as resource paths, and objectRemoved walks the tree to delete every resource it lists.
 * getRenderData resolves a requested theme to one that exists and packages the sizes found there
 * into a map for rendering. The label text lives in the string bundle under a key that updateKeys
 * derives, so updateKeys must run before the label is read or written.
 */
package com.raldaro.forge.ui.core.module.icons;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.base.RendererOutput;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.CloneException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Icon extends Definition {

    public static final Type TYPE = NamespaceLoader.getType("Icon");

    private static final Log LOG = LogFactory.getLog(Icon.class);

    /**
     * Bundle key for the label text, set by updateKeys to the given prefix followed by "label";
     * null until then.
     */
    private String labelKey;
    /**
     * Keyed by locale name in insertion order. A deep clone shares this same map, so variants
     * added through one copy show up in the other.
     */
    private Map<String, IconLocale> locales = new LinkedHashMap<>();
    /**
     * Extension appended by getIconPath; objectRemoved uses the current value, so changing it
     * alters the paths that removal deletes.
     */
    private String extension = "png";

    public Icon() {
        super(TYPE);
    }

    public Icon(@NotNull final String name) {
        super(TYPE, name);
    }

    @Nullable
    public String getLabel(@NotNull final Locale locale) {
        return stringBundle.getString(locale, labelKey);
    }

    /**
     * A null label deletes the key from the string bundle instead of storing a null entry;
     * objectStored writes the bundle out.
     */
    public void setLabel(@Nullable final String label) {
        if (label == null) {
            stringBundle.removeKey(labelKey);
        } else {
            stringBundle.setString(labelKey, label);
        }
    }

    /**
     * Expects parts in the order name, locale, theme, state, size, the same order getIconPath
     * writes them. For example ("save", "en", "base", "NORMAL", "16") records size 16 under locale
     * "en", theme "base", state "NORMAL". A wrong part count or a non-integer size is logged and
     * ignored rather than thrown.
     */
    public void processResourceName(@NotNull final String... parts) {
        if (parts.length != 5) {
            LOG.warn("The icon name must have 5 parts: " + getResolvablePath() + ':' + StringUtils.join(parts, '-'));
            return;
        }

        // Checked only when assertions are enabled; otherwise a mismatched first part is accepted.
        assert parts[0].equals(name) : "The first entry must match the name";

        final String localeName = parts[1];
        final String themeName = parts[2];
        final String stateName = parts[3];

        final Integer size;
        try {
            size = Integer.valueOf(parts[4]);
        } catch (final NumberFormatException e) {
            LOG.warn("The size must be an integer: " + getResolvablePath() + ':' + StringUtils.join(parts, '-'));
            return;
        }

        // Missing locale, theme and state entries are created on demand, so the first resource for
        // a combination builds its whole branch.
        IconLocale locale = locales.get(localeName);
        if (locale == null) {
            locale = new IconLocale(localeName);
            locales.put(localeName, locale);
        }

        IconTheme theme = locale.getTheme(themeName);
        if (theme == null) {
            theme = new IconTheme(themeName);
            locale.addTheme(theme);
        }

        IconState iconState = theme.getState(stateName);
        if (iconState == null) {
            iconState = new IconState(stateName);
            theme.addState(iconState);
        }

        final List<Integer> sizes = iconState.getSizes();
        // Duplicate sizes are skipped, and the list is sorted again after each insert to keep it
        // ascending, e.g. adding 16 to [8, 32] gives [8, 16, 32].
        if (!sizes.contains(size)) {
            sizes.add(size);
            Collections.sort(sizes);
        }
    }

    @Override
    public void objectStored() {
        stringBundle.store();
        super.objectStored();
    }

    @Override
    public void objectRemoved() {
        // Themes and states are read through the generic property getters, which wrap the map
        // values in new lists.
        for (final IconLocale iconLocale : locales.values()) {
            @SuppressWarnings("unchecked")
            final List<IconTheme> themes = (List<IconTheme>)iconLocale.get("themes");
            assert themes != null;
            for (final IconTheme theme : themes) {
                @SuppressWarnings("unchecked")
                final List<IconState> states = (List<IconState>)theme.get("states");
                assert states != null;
                for (final IconState iconState : states) {
                    for (final Integer size : iconState.getSizes()) {
                        final String path = getIconPath(iconLocale.getName(), theme.getName(), iconState.getName(), size);
                        // A failed deletion is ignored so the remaining resources are still
                        // removed.
                        try {
                            namespace.deleteResource(path);
                        } catch (final IOException ignore) {
                        }
                    }
                }
            }
        }

        // The label key is removed and the bundle stored before the base class handles its own
        // removal.
        stringBundle.removeKey(labelKey);
        stringBundle.store();
        super.objectRemoved();
    }

    @Override
    @NotNull
    public <T extends Editable> T deepClone() throws CloneException {
        // The clone shares the locales of this icon
        final Icon clonedIcon = (Icon)super.deepClone();
        clonedIcon.locales = locales;
        @SuppressWarnings("unchecked")
        final T tmp = (T)clonedIcon;
        return tmp;
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
        if ("label".equals(propertyName)) {
            setLabel((String)value);
        } else if ("locales".equals(propertyName)) {
            throw new IllegalArgumentException("locales is read-only");
        } else if ("extension".equals(propertyName)) {
            // A null extension becomes an empty string, which isSet then reports as unset.
            setExtension(value != null ? value.toString() : "");
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public boolean isSet(@NotNull final Property property) {
        final String propertyName = property.getName();
        if ("label".equals(propertyName)) {
            // Label and locales always report unset: the label text comes from the bundle, and
            // locales are built only by processResourceName and reject direct writes.
            return false;
        } else if ("locales".equals(propertyName)) {
            return false;
        } else if ("extension".equals(propertyName)) {
            return !getExtension().isEmpty();
        } else {
            return super.isSet(property);
        }
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("label".equals(propertyName)) {
            // A null locale falls back to Locale.ROOT for the bundle lookup.
            return getLabel(locale == null ? Locale.ROOT : locale);
        } else if ("locales".equals(propertyName)) {
            return new ArrayDataList<IconLocale>(IconLocale.LIST_TYPE, locales.values());
        } else if ("extension".equals(propertyName)) {
            return getExtension();
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @NotNull
    public String getEffectiveThemeName(@NotNull final String localeName, @Nullable final String themeName) {
        // An unknown locale resolves to "base", the same fallback IconLocale uses for an unknown
        // theme.
        final IconLocale iconLocale = locales.get(localeName);
        if (iconLocale != null) {
            return iconLocale.getEffectiveThemeName(themeName);
        } else {
            return "base";
        }
    }

    public List<Integer> getSizes(@NotNull final String localeName, @NotNull final String themeName, @Nullable final String stateName) {
        // Returns an empty integer list when the locale is unknown; otherwise it returns the
        // state's own list, not a copy.
        final IconLocale iconLocale = locales.get(localeName);
        if (iconLocale != null) {
            return iconLocale.getSizes(themeName, stateName);
        } else {
            return DataListUtils.empty(StandardType.INTEGER_LIST);
        }
    }

    public void setSizes(@NotNull final String localeName, @NotNull final String themeName, @Nullable final String stateName, @NotNull final List<Integer> sizes) {
        // Does nothing when the locale is unknown, and the locale and theme likewise drop updates
        // for an unknown theme or state.
        final IconLocale iconLocale = locales.get(localeName);
        if (iconLocale != null) {
            iconLocale.setSizes(themeName, stateName, sizes);
        }
    }

    public void setExtension(@NotNull final String extension) {
        this.extension = extension;
    }

    @NotNull
    public String getExtension() {
        return extension;
    }

    /**
     * Retrieves rendering data for an Icon.
     * It returns an Object containing the information needed to render the instance
     */
    @NotNull
    public Object getRenderData(@NotNull final Integer size, @NotNull final String locale,
                                @NotNull final String theme, @NotNull final String iconState) {

        final String namespacePath = getNamespace().getResolvablePath();
        final String iconName = getName();
        // The theme is resolved before sizes are looked up. A request for "dark" when the locale
        // has only "base" returns the base theme's sizes and reports "base" as the theme.
        final String effectiveTheme = getEffectiveThemeName(locale, theme);
        final List<Integer> availableSizes = getSizes(locale, effectiveTheme, iconState);

        final Map<String, Object> map = new RendererOutput();
        map.put("type", "icon");
        map.put("namespace", namespacePath);
        map.put("locale", locale);
        map.put("theme", effectiveTheme);
        map.put("state", iconState);
        map.put("name", iconName);
        map.put("size", size);
        map.put("availableSizes", availableSizes);
        map.put("extension", extension);

        return map;
    }

    @Override
    protected void updateKeys(@NotNull final String prefix) {
        super.updateKeys(prefix);
        labelKey = prefix + "label";
    }

    @NotNull
    public String getIconPath(@NotNull final String localeName, @NotNull final String themeName, @NotNull final String stateName, final int size) {
        return getIconPath(name, localeName, themeName, stateName, size, extension);
    }

    @NotNull
    public static String getIconPath(@NotNull final String name, 
                                     @NotNull final String localeName, 
                                     @NotNull final String themeName, 
                                     @NotNull final String stateName, 
                                     int size, 
                                     String extension) {
        // Produces names such as "save-en-base-NORMAL-16.png", in the same part order that
        // processResourceName takes.
        return name + '-' + localeName + '-' + themeName + '-' + stateName + '-' + size + '.' + extension;
    }
    
}
