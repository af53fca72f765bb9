/*
 * Compares two row items for sorting after init has supplied the sort columns and their orders.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;

public interface RowComparator {

    void init(@NotNull final int[] sortColumns, @NotNull final SortOrder[] sortOrders);

    int compare(@NotNull final ComponentContext componentContext, @NotNull final ComparableItem item1, @NotNull final ComparableItem item2);
    
}
