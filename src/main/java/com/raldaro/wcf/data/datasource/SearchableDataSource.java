package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.datasource.search.SearchCriteria;
import com.raldaro.wcf.data.datasource.search.SearchResult;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data source that supports search criteria.
 */
public interface SearchableDataSource extends DataSource
{
    /**
     * Performs a search using the specified search criteria.
     *
     * @param searchCriteria The search criteria.
     * @param timeRange      The time range.
     * @return The search result, or {@code null}.
     */
    @Nullable SearchResult search(@NotNull SearchCriteria searchCriteria, @NotNull SpecificTimeRange timeRange);
}
