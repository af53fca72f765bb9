/*
 * Converts between AWT colors and text. Named colors, '#' hex strings and rgb(...) strings are
 * parsed into Color, and colors are written back as a name, "transparent" or a lowercase #rrggbb
 * string. A static bidirectional map, filled once when the class loads, links each named constant
 * to its name and serves both directions. The Object overload of toColor passes strings to the
 * String parser and turns a null result into an exception. applyAlphaToColor rebuilds a color with
 * a new alpha.
 */
package com.raldaro.wcf.core.util;

import java.awt.Color;
import java.util.StringTokenizer;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common utility methods for the use with colors.
 */
public class ColorUtils extends com.raldaro.forge.ui.core.util.ColorUtils {

	private static final Log LOG = LogFactory.getLog(ColorUtils.class);

	// for the HEX color format
	private static final Color AQUA = Color.decode("#00FFFF");
	private static final Color BLACK = Color.decode("#000000");
	private static final Color BLUE = Color.decode("#0000FF");
	private static final Color DARKBLUE = Color.decode("#00008B");
	private static final Color FUCHSIA = Color.decode("#FF00FF");
	private static final Color GRAY = Color.decode("#808080");
	private static final Color GREEN = Color.decode("#008000");
	private static final Color LIME = Color.decode("#00FF00");
	private static final Color MAROON = Color.decode("#800000");
	private static final Color NAVY = Color.decode("#000080");
	private static final Color OLIVE = Color.decode("#808000");
	private static final Color ORANGE = Color.decode("#FFA500");
	private static final Color PURPLE = Color.decode("#800080");
	private static final Color RED = Color.decode("#FF0000");
	private static final Color SILVER = Color.decode("#C0C0C0");
	private static final Color TEAL = Color.decode("#008080");
	private static final Color WHITE = Color.decode("#FFFFFF");
	private static final Color YELLOW = Color.decode("#FFFF00");
    /**
     * Gray with zero alpha. fromColor answers "transparent" for any color with alpha 0, but
     * toColor("transparent") returns this exact instance.
     */
    private static final Color TRANSPARENT = new Color(128, 128, 128, 0);

	/**
	 * Maps Color keys to lowercase names. getKey gives the name-to-color lookup used by toColor,
	 * and get gives the color-to-name lookup used by fromColor.
	 */
	private static final BidiMap colorToNameBidiMap;

	/**
	 * Divisors that scale rgb() components to the 0..1 range the float Color constructor needs:
	 * 50% becomes 0.5 and 255 becomes 1.0.
	 */
	private static final float PERCENT_DIVIDER = 100.0F;
	private static final float RGB_DIVIDER = 255.0F;

	static {
        colorToNameBidiMap = new DualHashBidiMap();
		colorToNameBidiMap.put(AQUA, "aqua");
		colorToNameBidiMap.put(BLACK, "black");
		colorToNameBidiMap.put(BLUE, "blue");
		colorToNameBidiMap.put(DARKBLUE, "darkblue");
		colorToNameBidiMap.put(FUCHSIA, "fuchsia");
		colorToNameBidiMap.put(GRAY, "gray");
		colorToNameBidiMap.put(GREEN, "green");
		colorToNameBidiMap.put(LIME, "lime");
		colorToNameBidiMap.put(MAROON, "maroon");
		colorToNameBidiMap.put(NAVY, "navy");
		colorToNameBidiMap.put(OLIVE, "olive");
		colorToNameBidiMap.put(ORANGE, "orange");
		colorToNameBidiMap.put(PURPLE, "purple");
		colorToNameBidiMap.put(RED, "red");
		colorToNameBidiMap.put(SILVER, "silver");
		colorToNameBidiMap.put(TEAL, "teal");
		colorToNameBidiMap.put(WHITE, "white");
		colorToNameBidiMap.put(YELLOW, "yellow");
        colorToNameBidiMap.put(TRANSPARENT, "transparent");
	}

	/**
	 * Prevents this class to be instantiated
	 */
	private ColorUtils() {
	}

	/**
	 * Parses named colors, hex (w/ '#') and rgb colors and returns awt colors
	 */
	@Nullable
    public static Color toColor(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        
        final String token = value.trim();

        // The name lookup is exact and case-sensitive after trimming. " red " matches, but "Red"
        // falls through the format checks and ends as null.
        final Color color = (Color) colorToNameBidiMap.getKey(token);
        if (color != null) {
            return color;

        } else if (token.startsWith("#")) {
            try {
                // Color.decode reads the text after '#' as a hex integer, so "#FF8000" gives red
                // 255, green 128 and blue 0. Text it cannot parse is logged and yields null.
                return Color.decode(token);
            } catch (NumberFormatException nfe) {
                LOG.warn("Unexpected color format: " + token);
                return null;
            }

        } else if (token.startsWith("rgb(")) {
            // Strips "rgb(" and an optional closing parenthesis, then takes at most three
            // comma-separated, trimmed parts. Extra parts are ignored, and fewer than three give
            // null.
            String subtoken = token.substring(4);
            if (subtoken.endsWith(")")) {
                subtoken = subtoken.substring(0, subtoken.length() - 1);
            }
            StringTokenizer tokenizer = new StringTokenizer(subtoken, ",");
            String[] parts = new String[3];
            int partsIndex = 0;
            while ((tokenizer.hasMoreTokens()) && (partsIndex < parts.length)) {
                parts[partsIndex] = tokenizer.nextToken();
                parts[partsIndex] = parts[partsIndex].trim();
                partsIndex++;
            }
            // Each part is scaled to 0..1, so "rgb(255, 50%, 0)" gives 1.0, 0.5 and 0.0. A part
            // that fails to parse is logged, its component stays 0.0, and parsing continues.
            float[] partsFloat = new float[3];
            for (int i = 0; i < parts.length; i++) {
                String tmpString = parts[i];
                if (tmpString == null) {
                    LOG.warn("Unexpected color format: " + token);
                    return null;
                }
                try {
                    float tmpFloat;
                    if ((tmpString != null) && (tmpString.endsWith("%"))) {
                        tmpString = tmpString.substring(0, tmpString.length() - 1);
                        tmpFloat = Float.parseFloat(tmpString);
                        tmpFloat = tmpFloat / PERCENT_DIVIDER;
                    } else {
                        tmpFloat = Float.parseFloat(tmpString);
                        if (token.startsWith("rgb(")) {
                            tmpFloat = tmpFloat / RGB_DIVIDER;
                        }
                    }
                    partsFloat[i] = tmpFloat;
                } catch (NumberFormatException nfe) {
                    LOG.warn("Problems parsing number " + tmpString, nfe);
                }
            }
            try {
                if (token.startsWith("rgb(")) {
                    // A component outside 0..1, such as 300 (about 1.18), makes the constructor
                    // throw IllegalArgumentException, which is logged and turned into null.
                    return new Color(partsFloat[0], partsFloat[1], partsFloat[2]);
                }
            } catch (IllegalArgumentException iae) {
                LOG.warn("Problems creating color", iae);
                return null;
            }
        }
        // Reached only for text that is not a known name and starts with neither '#' nor "rgb(".
        LOG.warn("Unexpected color format: " + token);
        return null;
    }

	/**
	 * Converts an object value to a Color, if possible.
	 *
	 * @param value - the object value to be converted.
	 * @return the newly created color.
     * @throws IllegalArgumentException thrown if it can't be cast into a color.
	 */
    @Nullable
	public static Color toColor(@Nullable Object value) throws IllegalArgumentException {
		// Colors pass through unchanged and null maps to null. A string that cannot be parsed, or
		// any other type, throws IllegalArgumentException instead of returning null.
		if (value instanceof Color) {
			return (Color) value;

		} else if (value instanceof String) {
            String stringValue = (String) value;
            Color retValue = toColor(stringValue);
            if (retValue == null) {
                throw new IllegalArgumentException("String '" + stringValue + "' could not be converted to be a Color.");
            }
            return retValue;

        } else if (value != null) {
            throw new IllegalArgumentException("Value '" + value + "' of type " + value.getClass().getName() + " could not be converted to be a Color.");
		}

        return null;
	}

    /**
     * Converts a color into a string of the form '#RRGGBB' with a hex-decimal representation of RGB. If possible tries to
     * return a compact name for colors that have one.
     *
     * @param color color to be converted
     * @return a string representation
     */
    @Nullable
    public static String fromColor(@Nullable Color color) {
        if (color == null) {
            return null;
        }

        // Checked before the name lookup, so every color with alpha 0 becomes "transparent"
        // whatever its RGB.
        if (color.getAlpha() == 0) {
            return "transparent";
        }

        // The map compares full ARGB values, so a half-transparent red is not found as "red". It
        // falls through to toHexString, which drops its alpha.
        final String colorString = (String) colorToNameBidiMap.get(color);
        if (colorString != null) {
            return colorString;
        }

        return toHexString(color);
    }

    /**
     * Converts the given {@link Color} to a tidy hex string.
     * @param color the color to convert
     * @return A string that conforms to the hex format #rrggbb
     */
    @NotNull
    public static String toHexString(@NotNull final Color color) {
        // The mask keeps the low 24 RGB bits and drops alpha, and left padding restores leading
        // zeros. For example, pure blue gives "ff" and then "#0000ff".
        return '#' + StringUtils.leftPad(Integer.toHexString(color.getRGB() & 0x00ffffff), 6, '0');
    }


    public static Color applyAlphaToColor(Color inColor, float alphaPercent)
    {
        // Keeps the RGB bits and replaces the alpha byte with alphaPercent scaled from 0..1 to
        // 0..255, truncating, so 0.5 gives 127. The hasAlpha flag makes the new Color use that
        // byte.
        int rgba = inColor.getRGB();
        rgba = ( rgba & 0x00ffffff ) | ( ( (int) (alphaPercent * 255.0f ) ) << 24 );
        return new Color(rgba, true);
    }

	
}
