/*
 * Contract for a table view that filters its rows in one call or incrementally, maps filtered
 * positions back to source indexes, reports changed data once, and lists ranked drop-down matches.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface FilterableTableModel {
 
    void filter(@NotNull final ComponentContext componentContext);

    int getOriginalIndex(int filteredIndex);
    
    @NotNull
    List<?> getDropDownMatches(@NotNull final ComponentContext componentContext, int dropDownLimit);
    
    void prepareFilterInProcess(@NotNull final ComponentContext componentContext);
    
    boolean hasNewData();
    
    void filterInProcess(@NotNull final ComponentContext componentContext, boolean dropDownSearch);
    
}
