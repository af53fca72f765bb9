package com.raldaro.wcf.components.renderer.state;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.TextDisplayOptions;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.core.types.ImageReference;

import java.awt.Color;

/**
 * One state of a state renderer, as configured: its icon or image, its text, whether the text
 * shows, its colours, font and line and fill patterns. An image set on the state wins over its icon.
 */
public class StateConfig {
    private final Icon icon;
    private final String image;
    private final String indexedImage;
    private final Object textProperty;
    private final int imageWidth;
    private final int imageHeight;
    private final TextDisplayOptions showText;
    private final ConfigDataObject state;
    private final ConfigDataObject linePattern;
    private final ConfigDataObject lineThickness;
    private final ConfigDataObject fillPattern;

    public StateConfig(Icon icon, String image, String indexedImage, Object textProperty, int imageWidth,
                       int imageHeight, TextDisplayOptions showText, ConfigDataObject state,
                       ConfigDataObject linePattern, ConfigDataObject lineThickness, ConfigDataObject fillPattern) {
        this.icon = icon;
        this.image = image;
        this.indexedImage = indexedImage;
        this.textProperty = textProperty;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.showText = showText;
        this.state = state;
        this.linePattern = linePattern;
        this.lineThickness = lineThickness;
        this.fillPattern = fillPattern;
    }

    /** The configured text: a runtime value or a plain value; null when not set. */
    public Object getTextProperty() { return textProperty; }

    /** The state's own show-text, or null when it takes the renderer's. */
    public TextDisplayOptions getShowText() { return showText; }

    public Icon getIcon() { return icon; }

    public String getIndexedImage() { return indexedImage; }

    public ConfigDataObject getLinePattern() { return linePattern; }

    public ConfigDataObject getLineThickness() { return lineThickness; }

    public ConfigDataObject getFillPattern() { return fillPattern; }

    /** The colour property (color, textColor) of the state, evaluated in the context; null when not set. */
    public Color getColorPropertyValue(String name, ComponentContext componentContext) throws RuntimeValueException {
        if (state == null || !state.isSet(name)) {
            return null;
        }
        return PropertyAccessor.getColor(componentContext, state, name);
    }

    public FontStyle getFontStyle() {
        FontStyle fontStyle = state == null || !state.isSet("font-style") ? null : state.getEnumValue("font-style", FontStyle.class);
        return fontStyle == null ? FontStyle.normal : fontStyle;
    }

    public FontSize getFontSize() {
        FontSize fontSize = state == null || !state.isSet("font-size") ? null : state.getEnumValue("font-size", FontSize.class);
        return fontSize == null ? FontSize.normal : fontSize;
    }

    /**
     * The image to draw for the state: its configured image at its configured size (0 stands for
     * the size of the image), else its icon at the given size; null when it has neither.
     */
    public IconUtils.ImageDetails getEffectiveImageDetails(ComponentContext componentContext, IconSize size) {
        if (image != null) {
            return new IconUtils.ImageDetails(imageWidth, imageHeight, null, new ImageReference(image), null);
        }
        if (icon != null) {
            return IconUtils.getImageDetails(componentContext, icon, size);
        }
        return null;
    }

    /** The size the state's image takes at the requested size, the renderer's size standing for the theme's. */
    public Size getEffectiveSize(IconSize size, IconSize rendererSize) {
        if (image != null) {
            return new Size(imageWidth, imageHeight);
        }
        return IconUtils.getImageSize(icon, rendererSize != null ? rendererSize : IconSize.normal,
                                      size != null ? size : IconSize.normal);
    }

    public Size getImageSize(ComponentContext componentContext, IconSize size) {
        IconUtils.ImageDetails details = getEffectiveImageDetails(componentContext, size);
        return details == null ? null : new Size(details.getWidth(), details.getHeight());
    }

    public String getImageUrl(ComponentContext componentContext, IconSize size) {
        IconUtils.ImageDetails details = getEffectiveImageDetails(componentContext, size);
        return details == null ? null : details.getImageReference().getImageString();
    }
}
