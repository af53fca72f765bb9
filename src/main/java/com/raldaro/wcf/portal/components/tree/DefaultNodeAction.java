/*
 * Immutable NodeAction holding a name, an image path and image dimensions kept as strings. Its
 * tooltip is looked up per call through the I18n bundle and key given at construction, in the
 * context's locale. It supplies no per-node attributes.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultNodeAction implements NodeAction
{
    private final String name;
    private final String imagePath;
    private final String imageWidth;
    private final String imageHeight;
    private final I18n i18n;
    private final String tooltipKey;

    /**
     * i18n may be null only when tooltipKey is also null, since getTooltip dereferences i18n
     * whenever a key is set.
     */
    public DefaultNodeAction(@Nullable String name, @NotNull String imagePath, @NotNull String imageWidth, @NotNull String imageHeight,
                             @Nullable I18n i18n, @Nullable String tooltipKey)
    {
        this.name = name;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.i18n = i18n;
        this.tooltipKey = tooltipKey;
    }

    @Nullable
    public String getName()
    {
        return name;
    }

    @NotNull
    public String getImagePath()
    {
        return imagePath;
    }

    @NotNull
    public String getImageWidth()
    {
        return imageWidth;
    }

    @NotNull
    public String getImageHeight()
    {
        return imageHeight;
    }

    @Nullable
    public String getTooltip(@NotNull ComponentContext componentContext)
    {
        // A null key returns null without touching i18n; otherwise the lookup runs on each call,
        // so one action gives a tooltip per requested locale.
        return tooltipKey == null ? null : i18n.getString(componentContext.getLocale(), tooltipKey);
    }

    @Nullable
    public Collection<String[]> getAttributes(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        // Returns null, not an empty collection.
        return null;
    }
}
