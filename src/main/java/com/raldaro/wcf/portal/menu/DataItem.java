package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu item whose action is a value handed back to the component that shows the menu, with an optional image.
 */
public class DataItem extends ImageItem {

    /** The argument handed back with the value, or <code>null</code>. */
    @Nullable
    private final String argument;

    /**
     * Constructs the item without an image.
     *
     * @param i18n The strings the label is read from.
     * @param label The key of the label.
     * @param data The value handed back when the item is chosen.
     */
    public DataItem(@Nullable I18n i18n, @NotNull String label, @NotNull String data) {
        this(i18n, label, data, null, null);
    }

    /**
     * Constructs the item with an image.
     *
     * @param i18n The strings the label is read from.
     * @param label The key of the label.
     * @param data The value handed back when the item is chosen.
     * @param img The name of the image.
     * @param imgPath The folder of the image within the theme's images.
     */
    public DataItem(@Nullable I18n i18n, @NotNull String label, @NotNull String data, @Nullable String img, @Nullable String imgPath) {
        this(i18n, label, data, img, imgPath, null);
    }

    /**
     * Constructs the item with an image and an argument handed back with the value.
     *
     * @param i18n The strings the label is read from.
     * @param label The key of the label.
     * @param data The value handed back when the item is chosen.
     * @param img The name of the image.
     * @param imgPath The folder of the image within the theme's images.
     * @param argument The argument handed back with the value, or <code>null</code>.
     */
    public DataItem(@Nullable I18n i18n, @NotNull String label, @NotNull String data, @Nullable String img, @Nullable String imgPath,
            @Nullable String argument) {
        super(i18n, label, data, img, imgPath);
        this.argument = argument;
    }

    @Override
    protected void renderAttributes(@NotNull Writer out, @NotNull Locale locale) throws IOException {
        super.renderAttributes(out, locale);
        attribute(out, "argument", argument);
    }
}
