/*
 * Converts temperatures between Celsius and Fahrenheit and picks the default temperature unit for
 * a locale. It also maps a temperature unit data object to the data object of the other unit. The
 * conversions pass null straight through.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemperatureUtils {
    // these constants must match the DOs in the Temperature namespace.
    public static final String TEMPERATURE_UNIT_GROUP_NAME = "Temperature";
    public static final String TEMPERATURE_CELSIUS = "celsius";
    public static final String TEMPERATURE_FAHRENHEIT = "fahrenheit";
    public static final String TEMPERATURE_UNIT_SETTINGS_NAME = "temperatureUnit";

    private static final String DEFAULT_TEMPERATURE_USA = TEMPERATURE_FAHRENHEIT;
    private static final String DEFAULT_TEMPERATURE_WORLD = TEMPERATURE_CELSIUS;

    /**
     * Celsius to Fahrenheit is c * 1.8 + 32; for example, 100 becomes 212.
     */
    public static final double C_TO_F_MULTIPLIER = 1.8d;
    public static final double C_TO_F_ADD_CONSTANT = 32.0;
    /**
     * Fahrenheit to Celsius is (f - 32) * 5/9; for example, 212 gives 180 * 5/9 = 100.
     */
    public static final double F_TO_C_MULTIPLIER = 5.0D / 9.0D;
    public static final double F_TO_C_ADD_CONSTANT = -32.0;

    private TemperatureUtils() {
    }

    @Nullable
    public static Double celsiusToFahrenheit(@Nullable Double c) {
        // works for nulls. Result is null if source is null.
        if (c == null) {
            return null;
        }
        return c * C_TO_F_MULTIPLIER + C_TO_F_ADD_CONSTANT;
    }

    @Nullable
    public static Double fahrenheitToCelsius(@Nullable Double f) {
        // works for nulls. Result is null if source is null.
        if (f == null) {
            return null;
        }
        return (f + F_TO_C_ADD_CONSTANT) * F_TO_C_MULTIPLIER;
    }

    /**
     * Fahrenheit is returned for a null locale, for a locale with no country whose language is
     * empty or "en", and for country US or BZ. Every other locale gets Celsius: Locale.ENGLISH
     * gives fahrenheit, while "de" and en_GB give celsius.
     */
    @NotNull
    public static String getTemperatureUnitName(@Nullable Locale locale) {
        // determine which temperature is used in the country of the given locale
        if (locale == null) {
            return DEFAULT_TEMPERATURE_USA;
        } else {
            String country = locale.getCountry();
            if (StringUtils.isEmpty(country)) {
                String language = locale.getLanguage();
                if (StringUtils.isEmpty(language) || "en".equals(language)) {
                    return DEFAULT_TEMPERATURE_USA;
                }
                return DEFAULT_TEMPERATURE_WORLD;    // something other than English
            } else {
                if ("US".equals(country) || "BZ".equals(country)) {
                    return DEFAULT_TEMPERATURE_USA;
                } else {
                    return DEFAULT_TEMPERATURE_WORLD;
                }
            }
        }
    }

    /**
     * Reads the unit's "name" for the given time range and returns the other unit's instance of
     * the same type. Any name other than celsius or fahrenheit gives null.
     */
    @Nullable
    public static DataObject getRelatedUnit(@NotNull DataObject unit, SpecificTimeRange timeRange) {
        String unitName = (String) unit.get("name", timeRange);
        if (TEMPERATURE_CELSIUS.equals(unitName)) {
            return unit.getType().getInstance(TEMPERATURE_FAHRENHEIT);
        } else if (TEMPERATURE_FAHRENHEIT.equals(unitName)) {
            return unit.getType().getInstance(TEMPERATURE_CELSIUS);
        }
        return null;
    }
}
