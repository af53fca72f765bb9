package com.raldaro.wcf.data.datasource.search;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the metadata needed to search a DataSource.
 */
public interface SearchCriteria {
    /**
     * @return the distinct non-empty text tokens of the raw query string this search criteria was
     * generated from
     */
    @NotNull
    Collection<String> getSearchTokens();

    /**
     * @return the locale for which labels and descriptions should be matched against. Generally, the client machine's
     * default locale.
     */
    @NotNull
    Locale getLocale();
}
