/*
 * Connects a tree table model to the shared plain filter logic. Text filtering reads each node's
 * column value from the model, and drop-down matching checks the current search tokens against the
 * node's drop-down label, using the context's locale.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.BasePlainTableFilterModel;
import com.raldaro.wcf.portal.components.table.MatchingResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * implementation of the generic TableFilterModel for a plain tree table (one where every level has the same columns)
 */
public class PlainTreeTableFilterModel extends BasePlainTableFilterModel {

    private final TreeTableModel treeTableModel;

    public PlainTreeTableFilterModel(@NotNull TreeTableState tableState) {
        super(tableState);
        // The model is read from the state once, here, and kept in a final field.
        treeTableModel = tableState.getTreeTableModel();
    }

    @Override
    @Nullable
    protected Object getTextFilterValue(@NotNull ComponentContext componentContext, @NotNull Object obj, int col) {
        return treeTableModel.getValueAt(componentContext, obj, col);
    }

    @Override
    @NotNull
    protected MatchingResult getDropDownResultMatch(@NotNull ComponentContext componentContext, @NotNull Object obj) {
        String label = treeTableModel.getDropDownLabel(componentContext, obj);
        // The search tokens come from the inherited text filter, so they reflect its current state
        // at the time of the call.
        return acceptFromDropDown(textFilter.getSearchTokens(), label, componentContext.getLocale());
    }
}
