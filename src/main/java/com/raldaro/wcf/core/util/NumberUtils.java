package com.raldaro.wcf.core.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Gets the number format for a specific {@link Locale}.
     *
     * @param userLocale The user's locale.
     * @param isInteger  Specifies whether the number should be formatted as an integer.
     * @return The number format to use for the provided Locale.
     */
    @NotNull
    public static NumberFormat getNumberFormat(@NotNull final Locale userLocale, final boolean isInteger) {
        if (isInteger) {
            return getIntegerFormat(userLocale);
        }

        return getDecimalFormat(userLocale);
    }

    /**
     * Example for Locale.US: 3 gives "3.0", 1234.5 gives "1234.5" with no grouping, and 1.23456
     * gives "1.235" with the default three fraction digits.
     */
    public static NumberFormat getDecimalFormat(@NotNull final Locale userLocale) {
        final NumberFormat decimalFormat = DecimalFormat.getInstance(userLocale);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(1);
        // The factory may return another NumberFormat subclass, so the cast is guarded.
        if (decimalFormat instanceof DecimalFormat) {
            ((DecimalFormat) decimalFormat).setDecimalSeparatorAlwaysShown(true);
        }
        return decimalFormat;
    }

    /**
     * Rounds half-even with no grouping: 2.5 gives "2", 3.5 gives "4", 12345 gives "12345".
     */
    public static NumberFormat getIntegerFormat(final Locale userLocale) {
        final NumberFormat integerFormat = NumberFormat.getIntegerInstance(userLocale);
        integerFormat.setGroupingUsed(false);
        return integerFormat;
    }

    public static NumberFormat getNumberFormat(@NotNull final Locale userLocale) {
        final NumberFormat decimalFormat = NumberFormat.getNumberInstance(userLocale);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat;
    }
}
