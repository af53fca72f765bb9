package com.raldaro.wcf.data.datasource.search;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface used for pre-filtering to determine which DataObjects should be considered for search results.
 */
public interface SearchFilter {

    /**
     * @param typeInstance the type-specific object being considered for the search results. Should be null if
     * filtering DataSourceTypes or DataSources.
     * @param locale the labels/descriptions of typeInstance that should be checked
     * @return true if the typeInstance should be considered for search results, false otherwise.
     */
    boolean accept(@Nullable Object typeInstance, @NotNull Locale locale);
}
