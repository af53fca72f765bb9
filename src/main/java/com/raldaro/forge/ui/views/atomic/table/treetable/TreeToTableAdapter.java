/*
 * Adapts a tree-table model to a row-indexed table model. Each row-based query first turns the row
 * into a node through getNodeFromRow, then asks the tree model the matching per-node question. A
 * row with no node answers false or null. Cell views and dragging also refuse TmpNode rows. Row
 * count, sortability and the current cell editor are passed straight through. Sort keys come from
 * a per-type map and are reduced to a single list.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.views.atomic.table.TableModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeToTableAdapter implements TableModel {
    private TreeTableExtendedModel tableModel;

    public TreeToTableAdapter(TreeTableExtendedModel treeModel) {
        this.tableModel = treeModel;
    }

    public TreeTableExtendedModel getTreeModel() {
        return tableModel;
    }

    public boolean isSelectable(int row) {
        Object o = tableModel.getNodeFromRow(row);
        if (o != null) {
            return tableModel.isSelectable(o);
        } else {
            return false;
        }
    }

    public boolean isCheckable(int row) {
        Object node = tableModel.getNodeFromRow(row);
        if (node != null) {
            return tableModel.isCheckable(node);
        } else {
            return false;
        }
    }

    public boolean isCellEditable(int row, int col) {
        Object node = tableModel.getNodeFromRow(row);
        if (node != null) {
            return tableModel.isCellEditable(node, col);
        } else {
            return false;
        }
    }

    @Nullable
    public View getCellView(int row, int col) {
        Object node = tableModel.getNodeFromRow(row);
        // TmpNode rows are refused here and in isRowDraggable, but not in the selectable,
        // checkable or editable checks.
        if (node != null && !(node instanceof TmpNode)) {
            return tableModel.getCellView(node, col);
        } else {
            return null;
        }
    }

    public boolean isRowDraggable(int row) {
        Object node = tableModel.getNodeFromRow(row);
        if (node != null && !(node instanceof TmpNode)) {
            return tableModel.isNodeDraggable(node);
        } else {
            return false;
        }
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public boolean isSortable(int col) {
        return tableModel.isSortable(col);
    }

    public @NotNull
    List<Writable> getSortKeys(int col) {
        Map<Type, List<Writable>> keys = tableModel.getSortKeys(col);
        // An empty map gives an immutable empty list, so callers never get null.
        if (keys.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Only the first list the values iterator yields is used. When several types have sort
            // keys for this column, the map's iteration order decides which one wins.
            return keys.values().iterator().next();
        }
    }

    public @NotNull
    View getCurrentCellEditor() {
        return tableModel.getCurrentCellEditor();
    }
}
