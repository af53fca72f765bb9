/*
 * Describes a background as an image url, a repeat mode, a main color and a minuscule color, any
 * of which may be null, held in final fields. The string form of the main color is computed once
 * in the constructor through ColorUtils.fromColor. equals and hashCode use the four inputs but not
 * that derived string, which depends only on color.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.Background;
import com.raldaro.wcf.core.util.ColorUtils;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public class BackgroundImpl implements Background {
	private final String url;
    private final String repeat;
    private final Color color;
    private final Color minusculeColor;
    private final String colorString;
    public BackgroundImpl(@Nullable String url, @Nullable String repeat, @Nullable Color color, @Nullable Color minusculeColor) {
        this.url = url;
        this.repeat = repeat;
        this.color = color;
        this.minusculeColor = minusculeColor;
        // Converting once here means getColorString never converts again; what fromColor returns
        // for a null color is what getColorString returns.
        this.colorString = ColorUtils.fromColor(color);
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getRepeat() {
        return repeat;
    }

    @Nullable
    public String getColorString() {
        return colorString;
    }

    @Nullable
    public Color getColor() {
        return color;
    }

    @Nullable
    public Color getMinusculeColor() {
        return minusculeColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match rather than instanceof, so an instance of a subclass never equals a
        // BackgroundImpl.
        if (o == null || getClass() != o.getClass()) return false;

        BackgroundImpl bg = (BackgroundImpl) o;

        // A negated OR of per-field mismatches: the result is true only when url, repeat,
        // minusculeColor and color are each equal or both null.
        return !((url == null ? !(bg.url == null) : !url.equals(bg.url)) || (repeat != null ? !repeat
				.equals(bg.repeat) : bg.repeat != null)
				|| (minusculeColor != null ? !minusculeColor
						.equals(bg.minusculeColor) : bg.minusculeColor != null) || (color != null ? !color
				.equals(bg.color) : bg.color != null));
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier of 31 over the same four fields that equals compares, with
        // null counted as 0, so equal objects get equal hashes.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (repeat != null ? repeat.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (minusculeColor != null ? minusculeColor.hashCode() : 0);
        return result;
    }
}
