package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;

/**
 * Class that contains conversion methods from .theme configuration values into JClass LineStyle
 * and FillStyle values.
 */
public class ThemeConversionUtils {

    // Dash patterns for drawn lines and for the matching legend symbols.

    public static final float[] LONG_DASH_ARRAY = new float[] { 5, 3 };
    /**
     * Each pattern lists drawn and skipped lengths in turn, so { 5, 3, 2, 3 } draws 5, skips 3,
     * draws 2, skips 3 and then repeats.
     */
    public static final float[] SHORT_DASH_ARRAY = new float[] { 2, 3 };
    public static final float[] LSL_DASH_ARRAY = new float[] { 5, 3, 2, 3 };
    public static final float[] DASH_DOT_ARRAY = new float[] { 3, 3, 1, 3 };

    /**
     * The legend arrays hold the same values as the line arrays but are separate objects, so a
     * legend symbol can be changed without changing drawn lines.
     */
    public static final float[] LEGEND_LONG_DASH_ARRAY = new float[] { 5, 3 };
    public static final float[] LEGEND_SHORT_DASH_ARRAY = new float[] { 2, 3 };
    public static final float[] LEGEND_LSL_DASH_ARRAY = new float[] { 5, 3, 2, 3 };
    public static final float[] LEGEND_DASH_DOT_ARRAY = new float[] { 3, 3, 1, 3 };

    /**
     * Holds only static conversions and is never instantiated.
     */
    private ThemeConversionUtils() {

    }

    /**
     * Converts the .theme line pattern string to a JClass LineStyle pattern.
     *
     * @param linePatternString a JClass line style pattern string retrieved from the .theme file.
     * @param lineStyle         JClass LineStyle to set the pattern on.
     */
    public static void setLinePatternOnLineStyle(String linePatternString, JCLineStyle lineStyle) {

        // Comparing from the literal means a null or unknown name matches no branch, and the line
        // style is left as it was. Names are the lower-case hyphenated form returned by
        // getLinePatternEnumStringFromThemeString.
        if ("solid".equals(linePatternString)) {
            // Solid and none use integer codes instead of dash arrays.
            lineStyle.setPattern(1);
        } else if ("long-dash".equals(linePatternString)) {
            // The line array and its legend array are always passed together.
            lineStyle.setPattern(LONG_DASH_ARRAY, LEGEND_LONG_DASH_ARRAY);
        } else if ("short-dash".equals(linePatternString)) {
            lineStyle.setPattern(SHORT_DASH_ARRAY, LEGEND_SHORT_DASH_ARRAY);
        } else if ("lsl-dash".equals(linePatternString)) {
            lineStyle.setPattern(LSL_DASH_ARRAY, LEGEND_LSL_DASH_ARRAY);
        } else if ("dash-dot".equals(linePatternString)) {
            lineStyle.setPattern(DASH_DOT_ARRAY, LEGEND_DASH_DOT_ARRAY);
        } else if ("none".equals(linePatternString)) {
            lineStyle.setPattern(0);
        }
    }

    /**
     * From a jibx/theme line pattern value it determines the .theme config
     * elements line pattern we care about.
     *
     * @param patternText a Java/jibx line pattern value to look up.
     * @return the corresponding theme file line pattern string.
     */
    public static String getLinePatternEnumStringFromThemeString(String patternText) {

        // Null or empty input returns null, as does any unlisted value. Matching is
        // case-sensitive, so "solid" returns null and only "Solid" returns "solid".
        if (patternText != null && (patternText.length() > 0)) {
            if ("None".equals(patternText)) {
                return "none";
            } else if ("Long_Dash".equals(patternText)) {
                return "long-dash";
            } else if ("Short_Dash".equals(patternText)) {
                return "short-dash";
            } else if ("LSL_Dash".equals(patternText)) {
                return "lsl-dash";
            } else if ("Dash_Dot".equals(patternText)) {
                return "dash-dot";
            } else if ("Solid".equals(patternText)) {
                return "solid";
            }
        }
        return null;
    }

    /**
     * Converts the .theme fill pattern string to a JClass FillStyle pattern.
     *
     * @param fillPatternString a JClass fill style pattern string retrieved from the .theme file.
     * @param fillStyle         JClass FillStyle to set the pattern on.
     */
    public static void setFillPatternOnFillStyle(String fillPatternString, JCFillStyle fillStyle) {

        // As with lines, a null or unknown name leaves the fill style unchanged. No name here maps
        // to codes 11 to 13.
        if ("solid".equals(fillPatternString)) {
            fillStyle.setPattern(1);
        } else if ("per-25".equals(fillPatternString)) {
            fillStyle.setPattern(2);
        } else if ("per-50".equals(fillPatternString)) {
            fillStyle.setPattern(3);
        } else if ("per-75".equals(fillPatternString)) {
            fillStyle.setPattern(4);
        } else if ("horizontal-stripe".equals(fillPatternString)) {
            fillStyle.setPattern(5);
        } else if ("vertical-stripe".equals(fillPatternString)) {
            fillStyle.setPattern(6);
        } else if ("stripe-45".equals(fillPatternString)) {
            fillStyle.setPattern(7);
        } else if ("stripe-135".equals(fillPatternString)) {
            fillStyle.setPattern(8);
        } else if ("diagonal-hatched".equals(fillPatternString)) {
            fillStyle.setPattern(9);
        } else if ("cross-hatched".equals(fillPatternString)) {
            fillStyle.setPattern(10);
        } else if ("gradient-paint".equals(fillPatternString)) {
            fillStyle.setPattern(14);
        } else if ("none".equals(fillPatternString)) {
            fillStyle.setPattern(0);
        }
    }

    /**
     * From a jibx/theme fill pattern value it determines the .theme config
     * elements fill pattern we care about.
     *
     * @param patternText a Java/jibx fill pattern value to look up.
     * @return the corresponding theme file fill pattern string.
     */
    public static String getFillPatternEnumStringFromThemeString(String patternText) {

        // The names are not a mechanical case change (for example "Horiz_Stripe" becomes
        // "horizontal-stripe"), so each new pattern needs its own branch here and in
        // setFillPatternOnFillStyle.
        if (patternText != null && (patternText.length() > 0)) {
            if ("None".equals(patternText)) {
                return "none";
            } else if ("Per_25".equals(patternText)) {
                return "per-25";
            } else if ("Per_50".equals(patternText)) {
                return "per-50";
            } else if ("Per_75".equals(patternText)) {
                return "per-75";
            } else if ("Horiz_Stripe".equals(patternText)) {
                return "horizontal-stripe";
            } else if ("Vert_Stripe".equals(patternText)) {
                return "vertical-stripe";
            } else if ("Stripe_45".equals(patternText)) {
                return "stripe-45";
            } else if ("Stripe_135".equals(patternText)) {
                return "stripe-135";
            } else if ("Diag_Hatched".equals(patternText)) {
                return "diagonal-hatched";
            } else if ("Cross_Hatched".equals(patternText)) {
                return "cross-hatched";
            } else if ("Gradient_Paint".equals(patternText)) {
                return "gradient-paint";
            } else if ("Solid".equals(patternText)) {
                return "solid";
            }
        }
        return null;
    }
}
