/*
 * Shows the results of one search for items of every type across all modules, as three columns:
 * item name, item type and module. startSearch keeps the criteria and starts the background search
 * of the base class, and reapplySearch reruns it with the criteria kept last. The search itself is
 * a single call to ModuleManager in the user's locale.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Results of a search for items of every type in all modules: name, type and module of each item.
 */
public class AllModulesSearchResultsTableModel extends BaseSearchResultsTableModel {
    private static final String[] COLUMN_NAMES = {"name", "type", "module"};
    /**
     * Set by startSearch before each search starts, and read again by every later reapplySearch.
     */
    private SearchCriteria criteria;

    public AllModulesSearchResultsTableModel(@NotNull AbstractModuleItemHandler<?> handler) {
        super(handler, COLUMN_NAMES);
    }

    public void startSearch(@NotNull SearchCriteria criteria, @NotNull ComponentContext componentContext) {
        this.criteria = criteria;
        startSearch(componentContext);
    }

    @Override
    public void reapplySearch(@NotNull ComponentContext componentContext) {
        startSearch(componentContext);
    }

    @Override
    @NotNull
    protected List<SearchResult> search(@NotNull ComponentContext componentContext) {
        return ModuleManager.search(criteria, componentContext.getLocale());
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        SearchResult result = getRowAt(row);
        // Column 2, or any higher index, falls to the default branch and shows the module.
        switch (column) {
            case 0:
                return result.getItemName(componentContext.getLocale());
            case 1:
                return result.getItemType(componentContext.getLocale());
            default:
                Module module = result.getItemModule();
                // A result without a module shows an empty cell rather than a name.
                return module == null ? null : module.getDisplayName(componentContext.getLocale());
        }
    }
}
