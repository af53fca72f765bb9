package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model used to represent the resource to show what resource belongs to an icon and the various possible states
 */
public class IconFileModel extends BaseStructure {

    /**
     * Resolved once at class load and shared by all rows.
     */
    public static final Type TYPE = (Type)Constants.NAMESPACE.getObject("IconFileModel");

    private String locale;
    private String theme;
    private String state;
    private Integer size;

    /**
     * @param localeName name of the icon locale
     * @param themeName name of the icon theme
     * @param stateName name of the icon state
     * @param size of the icon file
     */
    protected IconFileModel(@NotNull String localeName, @NotNull String themeName, @NotNull String stateName, @NotNull Integer size) {
        // Fields are set only here; no setters are shown, so a row does not change after creation.
        super(TYPE);
        this.locale = localeName;
        this.theme = themeName;
        this.state = stateName;
        this.size = size;
    }

    @NotNull
    public String getLocale () {
        return locale;
    }

    @NotNull
    public String getTheme () {
        return theme;
    }

    @NotNull
    public String getState () {
        return state;
    }

    @NotNull
    public Integer getSize () {
        return size;
    }

    /**
     * Unknown property names throw instead of falling back to the base implementation.
     */
    protected Object getImpl(@NotNull final Property property, @NotNull final String pName, @Nullable final Locale aLocale) {
        if ("locale".equals(pName)) {
            return locale;
        }
        else if ("theme".equals(pName)) {
            return theme;
        }
        else if ("state".equals(pName)) {
            return state;
        }
        else if ("size".equals(pName)) {
            return size;
        }
        throw new IllegalArgumentException("Unknown property requested: " + pName);
    }

    /**
     * Check if the IconFileModel is the same as the other IconFileModel
     * @param other to compare
     * @return true if they match
     */
    public boolean matches (final IconFileModel other) {
        // All four fields must be equal. A null other throws NullPointerException.
        return other.locale.equals(locale)
            && other.theme.equals(theme)
            && other.state.equals(state)
            && other.size.equals(size);
    }

    /**
     * Determine what the resource path of the given icon would be based on this IconFileModel
     * @param icon to consider
     * @return the path of the icon file for this locale, theme, state and size
     */
    public String getResourcePath (final Icon icon) {
        return icon.getIconPath(locale, theme, state, size);
    }

    /**
     * Process the resource name of the given icon for this IconFileModel
     * @param icon to process a resource name for
     */
    public void processAsResource (final Icon icon) {
        // Name parts in order: icon name, locale, theme, state, and size as a decimal string (size
        // 16 gives "16").
        icon.processResourceName(new String[]{icon.getName(), locale, theme, state, size.toString()});
    }
}
