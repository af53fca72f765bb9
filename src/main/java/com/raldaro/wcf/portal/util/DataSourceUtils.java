package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.data.datasource.DataSourceType;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for data sources shown to the user.
 */
public final class DataSourceUtils {

    private DataSourceUtils() {
    }

    /**
     * Returns the name a data source type is shown with: its display name, or its identifier when it has none.
     *
     * @param type The data source type.
     * @param locale The locale of the user.
     *
     * @return The name shown.
     */
    @NotNull
    public static String getDisplayName(@NotNull DataSourceType type, @NotNull Locale locale) {
        String name = type.getDisplayName(locale);
        return StringUtils.isEmpty(name) ? type.getId() : name;
    }
}
