package com.raldaro.wcf.data.datasource.search;

import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the matching DataObjects found in the search of the DataSource.
 */
public interface SearchResult {
    /**
     * Returns an Iterator to the list of DataObjects representing the search results. Does not need to be a live
     * iterator.
     *
     * @return an Iterator listing the objects that matched the search criteria.
     */
    @NotNull
    Iterator<? extends DataObject> getResultIterator();
}
