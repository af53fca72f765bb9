package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for a method that should be called when a search run by a SearchCriteria object finds an item.
 *
 */

public interface ModuleSearchListener {
    /**
     * Called when an item is found by a SearchCriteria object.
     *
     * @param result The search result. Can't be {@code null}.
     */
    void itemFound(@NotNull SearchResult result);
}
