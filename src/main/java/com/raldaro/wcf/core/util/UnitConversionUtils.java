/*
 * Converts temperatures between Celsius and Fahrenheit, picks a default temperature unit name for
 * a locale, and finds the opposite temperature unit object for a given unit.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitConversionUtils {
    public static final String TEMPERATURE_UNIT_GROUP_NAME = "Temperature";
    public static final String TEMPERATURE_CELSIUS = "celsius";
    public static final String TEMPERATURE_FAHRENHEIT = "fahrenheit";
    public static final String TEMPERATURE_UNIT_SETTINGS_NAME = "temperatureUnit";

    private static final String DEFAULT_TEMPERATURE_USA = TEMPERATURE_FAHRENHEIT;
    private static final String DEFAULT_TEMPERATURE_WORLD = TEMPERATURE_CELSIUS;

    public static final double C_TO_F_MULTIPLIER = 1.8;
    public static final double C_TO_F_ADD_CONSTANT = 32;
    public static final double F_TO_C_MULTIPLIER = 1.0 / 1.8;
    public static final double F_TO_C_ADD_CONSTANT = -32.0;
    
    private UnitConversionUtils() {
        
    }

    public static Double celsiusToFahrenheit(Double c) {
        if (c == null) return null;
        // A null input gives null; 100 becomes 100 * 1.8 + 32 = 212.
        return c * C_TO_F_MULTIPLIER + C_TO_F_ADD_CONSTANT;
    }

    public static Double fahrenheitToCelsius(Double f) {
        if (f == null) return null;
        // A null input gives null; 212 becomes (212 - 32) / 1.8 = 100.
        return (f + F_TO_C_ADD_CONSTANT) * F_TO_C_MULTIPLIER;
    }

    @NotNull
    public static String getTemperatureUnitName(@Nullable Locale locale) {
        String resultName;
        if (locale == null) {
            resultName = DEFAULT_TEMPERATURE_USA;
        } else {
            String country = locale.getCountry();
            if (StringUtils.isEmpty(country)) {
                String language = locale.getLanguage();
                if (StringUtils.isEmpty(language) || "en".equals(language)) {
                    resultName = DEFAULT_TEMPERATURE_USA;
                } else {
                    resultName = DEFAULT_TEMPERATURE_WORLD;
                }
            } else {
                if ("US".equals(country) || "BZ".equals(country)) {
                    resultName = DEFAULT_TEMPERATURE_USA;
                } else {
                    resultName = DEFAULT_TEMPERATURE_WORLD;
                }
            }
        }

        return resultName;
    }

    @Nullable
    public static DataObject getRelatedUnit(@NotNull DataObject unit, SpecificTimeRange timeRange) {
        String unitName = (String)unit.get("name", timeRange);

        if (TEMPERATURE_CELSIUS.equals(unitName)) {
            return unit.getType().getInstance(TEMPERATURE_FAHRENHEIT);
        } else if (TEMPERATURE_FAHRENHEIT.equals(unitName)) {
            return unit.getType().getInstance(TEMPERATURE_CELSIUS);
        } else {
            return null;
        }
    }
}
