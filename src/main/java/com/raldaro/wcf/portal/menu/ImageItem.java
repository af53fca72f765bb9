package com.raldaro.wcf.portal.menu;

import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu item with an image of the theme beside its label; the label also serves as the image's tooltip, so that the item can show
 * as a window control.
 */
public class ImageItem extends ActionItem {

    /** The name of the image, or <code>null</code>. */
    @Nullable
    private final String img;

    /** The folder of the image within the theme's images. */
    @Nullable
    private final String imgPath;

    /**
     * Constructs the item.
     *
     * @param i18n The strings the label is read from.
     * @param label The key of the label, also the image's tooltip.
     * @param action The action sent when the item is chosen.
     * @param img The name of the image.
     * @param imgPath The folder of the image within the theme's images.
     */
    public ImageItem(@Nullable I18n i18n, @NotNull String label, @NotNull String action, @Nullable String img, @Nullable String imgPath) {
        super(i18n, label, action);
        this.img = img;
        this.imgPath = imgPath;
    }

    /**
     * Returns the name of the image.
     *
     * @return The name of the image, or <code>null</code>.
     */
    @Nullable
    public String getImg() {
        return img;
    }

    /**
     * Returns the tooltip of the image: the key of the label.
     *
     * @return The tooltip of the image.
     */
    @Nullable
    public String getTooltip() {
        return getKey();
    }

    /** {@inheritDoc} */
    @Override
    protected void renderAttributes(@NotNull Writer out, @NotNull Locale locale) throws IOException {
        super.renderAttributes(out, locale);
        attribute(out, "img", img == null ? null : (imgPath == null ? "" : imgPath) + img);
    }
}
