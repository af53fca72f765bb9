/*
 * Builds RendererOutput maps that describe how to render text, icons, images and numbers, each
 * tagged with a "type" entry. Images use the smallest available size whose fitted edge reaches the
 * target, and the other edge is scaled to keep the aspect ratio. Numbers may be converted between
 * units and are formatted for the context locale, with decimal limits taken from the style
 * configuration. The formatter strips a "-0" result, and the text is split at the decimal
 * separator into integer and fraction parts.
 */
package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.module.base.Image;
import com.raldaro.forge.ui.core.module.base.RendererOutput;
import com.raldaro.forge.ui.core.module.base.Size;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.icons.Icon;
import com.raldaro.forge.ui.views.util.UnitUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions for rendering data related objects.
 */
public class RenderFunctions {

    /**
     * Private constructor for utility class.
     */
    private RenderFunctions() {
    }

    /**
     * A null text becomes "", and a style contributes only its "cssClass" entry, stored under
     * "style".
     */
    @NotNull
    public static Object renderText(@Nullable Object text, @Nullable KeyedObject style) {
        Map<String, Object> map = new RendererOutput();
        map.put("type", "text");
        map.put("text", text == null ? "" : text.toString());
        if (style != null) {
            map.put("style", style.get("cssClass"));
        }

        return map;
    }

    /**
     * The annotations do not enforce non-null at runtime, so each argument is checked explicitly.
     * The icon is asked for its render data with locale "root" and theme "base".
     */
    @NotNull
    public static Object renderIcon(@NotNull Icon icon, @NotNull Integer size, @NotNull String state) {
        if(icon == null) {
            throw new IllegalArgumentException("The icon cannot be null");
        }
        if(size == null) {
            throw new IllegalArgumentException("The size cannot be null");
        }
        if(state == null) {
            throw new IllegalArgumentException("The state cannot be null");
        }

        return icon.getRenderData(size, "root", "base", state);
    }

    /**
     * Same checks as the shorter overload except that locale and theme are not checked; both are
     * passed to the icon unchanged.
     */
    @NotNull
    public static Object renderIcon(@NotNull Icon icon, @NotNull Integer size, @NotNull String locale, @NotNull String theme, @NotNull String state) {
        if(icon == null) {
            throw new IllegalArgumentException("The icon cannot be null");
        }
        if(size == null) {
            throw new IllegalArgumentException("The size cannot be null");
        }
        if(state == null) {
            throw new IllegalArgumentException("The state cannot be null");
        }

        return icon.getRenderData(size, locale, theme, state);
    }

    /**
     * Fits the image to one edge chosen from the constraint's "value". It then scales the other
     * edge from the chosen stored size and emits the resource path of that size.
     */
    public static Object renderImage(@NotNull Image image, @NotNull Integer width, @NotNull Integer height, @NotNull KeyedObject constraint) {
        if(image == null) {
            throw new IllegalArgumentException("The image cannot be null");
        }
        if(width == null) {
            throw new IllegalArgumentException("The width cannot be null");
        }
        if(height == null) {
            throw new IllegalArgumentException("The height cannot be null");
        }
        if(constraint == null) {
            throw new IllegalArgumentException("The constraint cannot be null");
        }

        String constraintValue = (String) constraint.get("value");
        assert constraintValue != null : "The constraint value should not be null";

        int w = 0;
        int h = 0;

        // Fitting is by width for "WIDTH", or for "AUTO" when width is strictly greater than
        // height; any other value, or "AUTO" with equal or taller bounds, fits by height.
        boolean byWidth = "WIDTH".equals(constraintValue) || ("AUTO".equals(constraintValue) && width > height);

        Size imageSize = getImageSize(image, byWidth, byWidth ? width : height);
        if (imageSize != null) {
            int aw = imageSize.getWidth();
            int ah = imageSize.getHeight();

            if (byWidth) {
                w = width;
                // Keeps the stored size's aspect ratio: target width 100 with a stored 200x150
                // gives h = round(100 * 150 / 200) = 75. A zero stored edge yields 0 instead of
                // dividing by zero.
                h = aw == 0 ? 0 : Math.round((float) w * ah / aw);
            } else {
                h = height;
                w = ah == 0 ? 0 : Math.round((float) h * aw / ah);
            }
        }

        Map<String, Object> map = new RendererOutput();
        map.put("type", "image");
        // With no stored sizes, the path is "" and both edges stay 0.
        map.put("path", imageSize == null ? "" : "rsc/" + image.getNamespace().getResolvablePath() + '/' + image.getImagePath(imageSize));
        map.put("width", w);
        map.put("height", h);
        return map;
    }

    /**
     * A null number yields a text entry with null text. Otherwise the value is first converted
     * from unit to outputUnit (or left in unit when outputUnit is null), then formatted and split.
     * The style must supply "minimumDigits" and "showUnit", since both are unboxed.
     */
    @NotNull
    public static Object renderNumberAs(@Nullable Number number, @Nullable KeyedObject unit, @Nullable KeyedObject outputUnit, @NotNull Configuration style) {
        if(style == null) {
            throw new IllegalArgumentException("The style cannot be null");
        }

        Map<String, Object> map = new RendererOutput();

        if (number == null) {
            map.put("type", "text");
            map.put("text", null);
        } else {
            if (unit != null) {
                double source = number.doubleValue();
                KeyedObject scaledUnit = outputUnit != null ? outputUnit : unit;
                number = UnitUtils.scaleValue(source, unit, scaledUnit);
                assert number != null;
            }

            Locale locale = ContextManager.getContext().getLocale();
            FormattedNumber formattedNumber = formatAndSplitNumericValue(number, style, locale);

            map.put("type", "number");
            map.put("number", formattedNumber.getIntegerPart());
            map.put("decimal", formattedNumber.getFractionPart());

            // Unboxing means a style without "showUnit" raises NullPointerException here.
            boolean showUnit = (Boolean) style.get("showUnit");
            if (unit != null && showUnit) {
                KeyedObject obj = (outputUnit != null ? outputUnit : unit);
                // The localised "scaledValueLabel" is preferred, with the localised "shortName" as
                // a fallback.
                String text = (String) obj.get("scaledValueLabel", locale);
                if (text == null) {
                    text = (String) obj.get("shortName", locale);
                }
                map.put("unit", text);
            }
        }


        return map;
    }

    /**
     * Works on a sorted copy so the image's own list is not reordered. The sort is ascending by
     * the fitted edge, and the first size at least as long as expectedLength is returned, or else
     * the largest. Widths 50, 100 and 200 with 120 expected give 200, and with 300 expected also
     * give 200.
     */
    @Nullable
    private static Size getImageSize(@NotNull Image image, boolean byWidth, int expectedLength) {
        List<Size> availableSizes = image.getSizes();
        if (availableSizes.isEmpty()) {
            return null;
        }

        availableSizes = new ArrayList<Size>(availableSizes);
        Collections.sort(availableSizes, byWidth ? SizeByWidth.INSTANCE : SizeByHeight.INSTANCE);

        Size last = availableSizes.get(0);

        for (Size size : availableSizes) {
            int length = byWidth ? size.getWidth() : size.getHeight();
            if (length >= expectedLength) {
                return size;
            }
            last = size;
        }

        return last;
    }

    private static class SizeByWidth implements Comparator<Size> {

        public static final SizeByWidth INSTANCE = new SizeByWidth();

        @Override
        public int compare(Size o1, Size o2) {
            // Orders sizes by ascending width through a plain difference of the two widths.
            return o1.getWidth() - o2.getWidth();
        }
    }

    private static class SizeByHeight implements Comparator<Size> {

        public static final SizeByHeight INSTANCE = new SizeByHeight();

        @Override
        public int compare(Size o1, Size o2) {
            return o1.getHeight() - o2.getHeight();
        }
    }

    /**
     * Derives the fraction-digit limits from the style. minimumDigits asks for a minimum total of
     * significant digits, so for minimumDigits 4, no decimal limits and 12.3, the integer digits
     * are 1 + floor(log10 12.3) = 2. The missing count is 4 - 0 - 2 = 2, and both limits become 2,
     * giving "12.30". A limit the style left unset, and that this step does not fill, keeps the
     * locale formatter's default.
     */
    @NotNull
    private static FormattedNumber formatAndSplitNumericValue(@NotNull Number value, @NotNull Configuration numberStyle, @NotNull Locale locale) {
        double valueNumber = value.doubleValue();
        double absValue = Math.abs(valueNumber);

        Integer minDecimalDigits = (Integer) numberStyle.get("minDecimalDigits");
        Integer maxDecimalDigits = (Integer) numberStyle.get("maxDecimalDigits");

        // A minimum above the maximum is lowered to the maximum, so the formatter never gets
        // conflicting limits.
        if ((minDecimalDigits != null) && (maxDecimalDigits != null) && (minDecimalDigits > maxDecimalDigits)) {
            minDecimalDigits = maxDecimalDigits;
        }

        // used to determine if small number should be considered zero
        int minDec = minDecimalDigits == null ? 0 : minDecimalDigits;

        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setGroupingUsed(true);

        // Unboxing means a style without "minimumDigits" raises NullPointerException here.
        int minDigits = (Integer) numberStyle.get("minimumDigits");
        if (minDigits > minDec) {
            int numIntegerDigits = 1;
            // Values below 1, including 0, count as one integer digit; log10 is taken only from 1
            // upward, where it is defined and non-negative.
            if (absValue >= 1) {
                numIntegerDigits += (int) Math.floor(Math.log10(absValue));
            }

            int numDecimalPlaces = minDec;
            int missing = minDigits - minDec - numIntegerDigits;
            if (missing > 0) {
                numDecimalPlaces += missing;
            }

            if (maxDecimalDigits == null) {
                maxDecimalDigits = numDecimalPlaces;
            } else if (numDecimalPlaces > maxDecimalDigits) {
                numDecimalPlaces = maxDecimalDigits;
            }

            if (minDecimalDigits == null) {
                minDecimalDigits = numDecimalPlaces;
            } else if (numDecimalPlaces > minDecimalDigits) {
                minDecimalDigits = numDecimalPlaces;
            }
        }
        // A negative value that rounds to zero at the minimum decimal count, as raised above, is
        // made positive so it does not print as "-0". With a minimum of 2 decimals the threshold
        // is 0.005, so -0.004 becomes "0.00".
        int zeroDec = minDecimalDigits == null ? minDec : minDecimalDigits;
        if ((valueNumber < 0) && (absValue < (1 / (2 * Math.pow(10, zeroDec))))) {
            valueNumber = -valueNumber;
        }

        if (minDecimalDigits != null) {
            format.setMinimumFractionDigits(minDecimalDigits);
        }

        if (maxDecimalDigits != null) {
            format.setMaximumFractionDigits(maxDecimalDigits);
        }

        return new FormattedNumber(format, valueNumber);
    }

    private static class FormattedNumber {

        protected String formattedNumber;

        protected String integerPart;

        protected String fractionPart;

        /**
         * Formats, strips a negative zero, then splits; the split depends on formattedNumber
         * already being set.
         */
        public FormattedNumber(NumberFormat formatter, double number) {
            this.formattedNumber = formatter.format(number);
            this.formattedNumber = fixNegativeZero(this.formattedNumber);
            splitFormattedNumber(formatter);
        }

        private void splitFormattedNumber(NumberFormat formatter) {
            if (formatter instanceof DecimalFormat) {
                DecimalFormat decFormat = (DecimalFormat) formatter;
                DecimalFormatSymbols symbols = decFormat.getDecimalFormatSymbols();
                char decSep = symbols.getDecimalSeparator();

                // The split is at the last occurrence of the locale's decimal separator, and the
                // fraction keeps the separator: in US English "1,234.50" gives "1,234" and ".50".
                // No separator puts everything in the integer part, and a leading separator puts
                // everything in the fraction part. A formatter that is not a DecimalFormat is not
                // split.
                int decIndex = formattedNumber.lastIndexOf(decSep);
                if (decIndex < 0) {
                    this.integerPart = this.formattedNumber;
                    this.fractionPart = "";
                } else if (decIndex == 0) {
                    this.integerPart = "";
                    this.fractionPart = this.formattedNumber;
                } else {
                    this.integerPart = this.formattedNumber.substring(0, decIndex);
                    this.fractionPart = this.formattedNumber.substring(decIndex);
                }
            } else {
                this.integerPart = this.formattedNumber;
                this.fractionPart = "";
            }
        }

        /**
         * Drops the leading minus when no digit 1 to 9 follows it, so "-0.00" becomes "0.00" while
         * "-0.01" is kept. This covers values that round to zero at the maximum decimal count,
         * which the sign flip in formatAndSplitNumericValue does not reach.
         */
        private static String fixNegativeZero(String initial) {
            if ((initial != null) && !StringUtils.isEmpty(initial)) {
                if (initial.startsWith("-")) {
                    for (int i = 1; i < initial.length(); i++) {
                        /* if this char is a digit besides zero, return the initial string */
                        if ("123456789".indexOf(initial.charAt(i)) > -1) return initial;
                    }
                    /* otherwise return the string starting at index = 1 */
                    return initial.substring(1);
                }
            }
            return initial;
        }

        public String getIntegerPart() {
            return this.integerPart;
        }

        public String getFractionPart() {
            return this.fractionPart;
        }
    }
}
