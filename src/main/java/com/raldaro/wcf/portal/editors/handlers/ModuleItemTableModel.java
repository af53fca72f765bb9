/*
 * Holds the items that a handler lists for its current module, in the table form used by the
 * definitions frame. refresh reloads the items from the handler, and every cell value comes from
 * the handler's getColumnValue. The rows are empty until refresh is called.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Table of the items a handler lists for the current module, one row an item, its columns valued by the handler.
 */
public class ModuleItemTableModel<T> extends SimplifiedAbstractTableModel {
    private final AbstractModuleItemHandler<T> handler;
    private final List<T> items = new ArrayList<T>();

    public ModuleItemTableModel(@NotNull AbstractModuleItemHandler<T> handler, @NotNull String[] columnNames) {
        super(columnNames, Constants.I18N);
        this.handler = handler;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        // The list is cleared first, so when there is no module the table ends up empty rather
        // than showing the previous module's items.
        items.clear();
        if (handler.getModule() != null) {
            items.addAll(handler.getItems(componentContext));
        }
    }

    @Override
    public int getRowCount(@NotNull ComponentContext componentContext) {
        return items.size();
    }

    @Override
    public T getRowAt(int row) {
        // Returns null for an index out of range, for example -1 or the row count.
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    @Override
    public int getRowIndexOf(@NotNull Object row) {
        return items.indexOf(row);
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
        // This uses items.get directly, so the row index must already be in range.
        return handler.getColumnValue(componentContext, items.get(row), column);
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        // Each handler supplies its own message key for an empty list.
        return Constants.I18N.getString(componentContext.getLocale(), handler.getEmptyMessageKey());
    }
}
