/*
 * Tree model extended with a row mapping: it converts between flat row indexes and nodes, gives
 * each node's tree path, exposes the wrapped original model and can reset the mapping, reset
 * sorted children or cancel pending sorting.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.DataList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TreeTableExtendedModel extends TreeTableModel {

    void resetNodeRowMapping();

    void resetSortedChildren();

    void cancelSortingActions();

    @NotNull TreeTableModel getOriginalModel();

    int getRowCount();

    @Nullable Object getNodeFromRow(int rowIndex);

    int getRowFromNode(@NotNull Object node);

    @NotNull DataList<?> getTreePath(@NotNull Object node);

}
