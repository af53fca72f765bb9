// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): number helpers.
package com.raldaro.wcf.jclass.util;

public class JCNumberUtil {
    private JCNumberUtil() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Decimal places that show a step of this size: 2 for 0.05, 0 for 10. */
    public static int nicePrecision(double range) {
        if (range == 0 || Double.isNaN(range) || Double.isInfinite(range)) {
            return 0;
        }
        return (int) Math.max(0, -Math.floor(Math.log10(Math.abs(range))));
    }

    /** The value with the given number of decimal places. */
    public static String format(double value, int precision) {
        java.math.BigDecimal d = new java.math.BigDecimal(value).setScale(Math.max(0, Math.min(precision, 20)), java.math.RoundingMode.HALF_UP);
        return d.toPlainString();
    }
}
