package com.raldaro.wcf.datasupport.util;

/**
 * Constants are lower case, and Enum.valueOf matches names case-sensitively.
 */
public enum UnitAutoScalingMode {
    /** The smallest value in a series is used when working out the auto scaling step. */
    smallestValue,

    /** The locale specific unit conversions should be used, for example ounces might be displayed
     *  below 1 pound.
     */
    locale
}
