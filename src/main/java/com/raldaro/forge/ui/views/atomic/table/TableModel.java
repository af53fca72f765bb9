/*
 * Declares what a table model answers: the row count, cell views, whether a row can be selected,
 * checked or dragged, whether a cell is editable, the sort keys and sortability of a column, and
 * the current cell editor.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.entities.View;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TableModel {

    int getRowCount();

    @Nullable View getCellView(int rowIndex, int columnIndex);

    boolean isSelectable(int rowIndex);

    boolean isCheckable(int rowIndex);

    boolean isCellEditable(int rowIndex, int columnIndex);
    
    boolean isRowDraggable(int rowIndex);

    @NotNull List<Writable> getSortKeys(int columnIndex);
    
    boolean isSortable(int columnIndex);

    @NotNull View getCurrentCellEditor();
}
