/*
 * Search source that accepts a query with a locale, a service class id and a time range. It then
 * reports whether new data has arrived, whether the search is done, and a result count. It returns
 * results for a time range, optionally in reversed order, and carries an id, a title, a tooltip
 * and a provider object of any type.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface SearchProvider {

    boolean hasNewData();

    boolean isSearchDone();

    void searchInProcess(
        @NotNull String query,
        @NotNull Locale locale,
        @NotNull String serviceClassId,
        @NotNull SpecificTimeRange timeRange
    );

    @NotNull
    Collection<SearchResultEntry> getResults(
        @NotNull SpecificTimeRange timeRange,
        boolean                    reversedSort
    );

    int getResultsCount();

    @NotNull String getTitle(@NotNull Locale locale);

    String getTooltip(@NotNull Locale locale);

    @NotNull
    String getId();

    void setProvider(@NotNull Object resources);
}
