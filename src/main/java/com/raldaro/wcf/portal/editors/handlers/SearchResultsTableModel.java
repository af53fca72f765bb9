/*
 * Searches chosen modules for a handler's item type on the base class's background thread. It
 * shows the handler's own columns plus a final module column. search goes through the modules in
 * order, skips the ones the criteria reject and stops between modules once the thread is
 * interrupted. Cells outside the module column are passed back to the handler's getColumnValue.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.portal.components.table.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Results of a search for a handler's item type in chosen modules: the handler's columns, and the module of each item
 * when more than one module is searched.
 */
public class SearchResultsTableModel<T> extends BaseSearchResultsTableModel {
    private final AbstractModuleItemHandler<T> itemHandler;
    /**
     * The index of the appended "module" column. For the three columns of NamedEntityHandler it is
     * 3, so the table has four columns.
     */
    private final int moduleColumn;
    private SearchCriteria criteria;
    private List<Module> modules;

    public SearchResultsTableModel(@NotNull AbstractModuleItemHandler<T> handler, @NotNull String[] columnNames) {
        // ArrayUtils.add returns a new array, with "module" added at the end.
        super(handler, (String[]) ArrayUtils.add(columnNames, "module"));
        this.itemHandler = handler;
        moduleColumn = columnNames.length;
    }

    /**
     * Shows the module column only when many modules are searched.
     */
    public void modelManyModules(boolean manyModules, @NotNull List<TableColumn> columns) {
        // With a single module, every row would show the same name in this column, so it is shown
        // only when there are several modules.
        columns.get(moduleColumn).setVisible(manyModules);
    }

    public void startSearch(@NotNull SearchCriteria criteria, @NotNull List<Module> modules, @NotNull ComponentContext componentContext) {
        this.criteria = criteria;
        // Both the criteria and the module list are kept, for reapplySearch.
        this.modules = modules;
        startSearch(componentContext);
    }

    @Override
    public void reapplySearch(@NotNull ComponentContext componentContext) {
        startSearch(componentContext);
    }

    @Override
    @NotNull
    protected List<SearchResult> search(@NotNull ComponentContext componentContext) {
        // Each module appends its matches to this one list, so the results stay in the order of
        // the modules.
        List<SearchResult> found = new ArrayList<SearchResult>();
        for (Module module : modules) {
            // An interrupt ends the search before the next module starts, but not in the middle of
            // a module; whatever has been found so far is still returned.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            if (criteria.matchesModule(module, componentContext.getLocale())) {
                module.search(criteria, found, componentContext.getLocale());
            }
        }
        return found;
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        SearchResult result = getRowAt(row);
        // The module column is handled here because the handler knows only its own columns,
        // numbered from 0.
        if (column == moduleColumn) {
            Module module = result.getItemModule();
            return module == null ? null : module.getDisplayName(componentContext.getLocale());
        }
        @SuppressWarnings("unchecked")
        T item = (T) result.getItem();
        return itemHandler.getColumnValue(componentContext, item, column);
    }
}
