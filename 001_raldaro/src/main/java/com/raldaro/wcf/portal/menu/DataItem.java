package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.util.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu item whose action is a value handed back to the component that shows the menu, with an optional image.
 */
public class DataItem extends ImageItem {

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
        super(i18n, label, data, img, imgPath);
    }
}
