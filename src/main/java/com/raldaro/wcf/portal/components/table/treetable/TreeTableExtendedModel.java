/*
 * Extends a tree-table model with caches that can be cleared, a view mode, access to the wrapped
 * original model, and mapping between rows and nodes.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TreeTableExtendedModel extends TreeTableModel {
    /**
     * Resets the adapter
     */
    void resetNodeRowMapping();

    /**
     * Resets the sort model
     */
    void resetSortedChildren();

    ViewMode getViewMode();

    /**
     * Returns the wrapped model. createTreeTableExtendedModel uses it to avoid wrapping an adapter
     * inside another adapter.
     */
    TreeTableModel getOriginalModel();

    int getRowCount(@NotNull ComponentContext componentContext);

    @Nullable
    Object getNodeFromRow(int requestedRow, @NotNull ComponentContext componentContext);

    int getRowFromNode(@NotNull Object node, @NotNull ComponentContext componentContext);
}
