/*
 * Wraps a collection of data source ids as a sorted list of options. Each id serves as both its
 * value and its shown text, and no option has a tooltip.
 */
package com.raldaro.wcf.portal.usersettings;

import com.raldaro.wcf.core.util.OptionsModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The instances of a data source type, by id, for the user's choice of the default instance.
 */
class DataSourceOptions implements OptionsModel<String> {

    private final List<String> ids;

    DataSourceOptions(@NotNull Collection<String> ids) {
        // The ids are copied before sorting, so the caller's collection keeps its order. Sorting
        // uses natural String order, so "b10" comes before "b2".
        this.ids = new ArrayList<String>(ids);
        Collections.sort(this.ids);
    }

    @NotNull
    public Collection<String> getOptions() {
        return ids;
    }

    @NotNull
    public String getValue(String id) {
        return id;
    }

    @NotNull
    public String getText(@NotNull Locale locale, String id) {
        return id;
    }

    @Nullable
    public String getTooltip(@NotNull Locale locale, String id) {
        return null;
    }
}
