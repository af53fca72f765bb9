/*
 * Color helpers: a four-color palette, CSS rgb/rgba strings, alpha from a percentage, and a hex
 * round trip.
 */
package com.raldaro.forge.ui.core.util;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class ColorUtils {

    public static final Color[] COLORS = new Color[] {
            new Color(36, 139, 242),
            new Color(229, 120, 11),
            new Color(136, 102, 204),
            new Color(255, 89, 145)
    };

    protected ColorUtils() {

    }

    public static @NotNull String toRGBColorString(@NotNull Color color) {

        StringBuilder colorSB = new StringBuilder(18);

        // Any alpha below 255 switches the output to the four-value rgba form.
        if (color.getAlpha() != 255)
            colorSB.append("rgba(");
        else
            colorSB.append("rgb(");

        colorSB.append(Integer.toString(color.getRed())).append(",").append(Integer.toString(color.getGreen()))
                .append(",").append(Integer.toString(color.getBlue()));

        if (color.getAlpha() != 255) {
            // Alpha is scaled to 0..1 and rounded to two decimals: alpha 128 gives 50.196, rounded
            // to 50, so the output ends in ",0.5)".
            colorSB.append(",").append(Double.toString(Math.round(color.getAlpha() * 100.0 / 255.0) / 100.0));
        }

        colorSB.append(")");

        return colorSB.toString();
    }

    public static @NotNull Color applyAlphaToColor(@NotNull Color inColor, int alphaPercent) {

        // Keeps the RGB bits and replaces the top byte with the truncated alpha: 50 percent gives
        // 127.5, so alpha 127.
        int rgba = (inColor.getRGB() & 0x00FFFFFF) | ((int)((alphaPercent / 100.0) * 255) << 24);

        return new Color(rgba, true);

    }

    public static @NotNull String serialize(@NotNull  Color color) {

        // Hex of the ARGB int without leading zeros; opaque red gives "ffff0000".
        return Integer.toHexString(color.getRGB());
    }

    public static @NotNull Color deserialize(@NotNull String text) {

        // Parsed as a long because eight hex digits with the top bit set exceed int range;
        // intValue keeps the low 32 bits, and true keeps the alpha.
        return new Color(Long.valueOf(text, 16).intValue(), true);
    }

}
