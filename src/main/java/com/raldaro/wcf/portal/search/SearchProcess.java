package com.raldaro.wcf.portal.search;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.portal.SearchProvider;
import com.raldaro.wcf.portal.async.AsyncProcess;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a search of one search provider in the background; the caller polls the provider for its results.
 */
public class SearchProcess extends AsyncProcess {

    /** The provider searched. */
    @NotNull
    private final SearchProvider searchProvider;

    /** The text searched for. */
    @NotNull
    private final String value;

    /**
     * Constructs the process.
     *
     * @param componentContext The context of the request that starts the search.
     * @param searchProvider The provider searched.
     * @param value The text searched for.
     */
    public SearchProcess(@NotNull ComponentContext componentContext, @NotNull SearchProvider searchProvider, @NotNull String value) {
        super(componentContext);
        this.searchProvider = searchProvider;
        this.value = value;
    }

    @NotNull
    public SearchProvider getSearchProvider() {
        return searchProvider;
    }

    @Override
    protected void execute(@NotNull ComponentContext componentContext) {
        searchProvider.searchInProcess(value, componentContext.getLocale(), componentContext.getUserModuleName(),
                TimeRangeUtils.getSpecificTimeRange(componentContext));
    }
}
