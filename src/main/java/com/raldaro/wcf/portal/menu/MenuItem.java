package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item of a popup menu, with a label that is either a key of the given strings or, without strings, the text itself.
 */
public abstract class MenuItem {

    /** The strings the label is read from, or <code>null</code> when the label is the text itself. */
    @Nullable
    private final I18n i18n;

    /** The key of the label, or the label itself. */
    @NotNull
    private final String label;

    /**
     * Constructs the item.
     *
     * @param i18n The strings the label is read from, or <code>null</code> when the label is the text itself.
     * @param label The key of the label, or the label itself.
     */
    protected MenuItem(@Nullable I18n i18n, @NotNull String label) {
        this.i18n = i18n;
        this.label = label;
    }

    /**
     * Returns the strings the label is read from.
     *
     * @return The strings the label is read from, or <code>null</code> when the label is the text itself.
     */
    @Nullable
    public I18n getI18n() {
        return i18n;
    }

    /**
     * Returns the key of the label, or the label itself.
     *
     * @return The key of the label, or the label itself.
     */
    @NotNull
    public String getKey() {
        return label;
    }

    /**
     * Returns the label shown in the given locale.
     *
     * @param locale The locale of the user.
     *
     * @return The label shown.
     */
    @NotNull
    public String getLabel(@NotNull Locale locale) {
        return i18n == null ? label : i18n.getString(locale, label);
    }

    /**
     * Writes the item as an element of the menu's XML.
     *
     * @param out The stream written to.
     * @param locale The locale of the user.
     *
     * @throws IOException An error occurred writing the item.
     */
    public abstract void render(@NotNull Writer out, @NotNull Locale locale) throws IOException;

    /**
     * Writes an attribute with an escaped value, when the value is given.
     */
    protected static void attribute(@NotNull Writer out, @NotNull String name, @Nullable String value) throws IOException {
        if (value != null) {
            out.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml(value)).append('"');
        }
    }
}
