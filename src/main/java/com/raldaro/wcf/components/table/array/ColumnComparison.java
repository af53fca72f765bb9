package com.raldaro.wcf.components.table.array;

import java.util.List;

/**
 * One key of an array table column's sort order: the column compared, by id, and whether it
 * sorts descending. The id is resolved to the column's index once the columns are known.
 */
public class ColumnComparison {
    protected final String columnId;
    protected final boolean isDescending;
    /** The index of the column compared, or -1 when the id names no column. */
    protected int columnNum = -1;

    public ColumnComparison(String columnId, boolean isDescending) {
        this.columnId = columnId;
        this.isDescending = isDescending;
    }

    /**
     * Finds the index of the column named by the id among the table's columns; a comparison
     * without an id compares the column that holds it (ownIndex).
     */
    public void resolveColumnNumber(List<ArrayTableDataBindingColumn> columns, int ownIndex) {
        if (columnId == null) {
            columnNum = ownIndex;
            return;
        }
        columnNum = -1;
        for (int i = 0; i < columns.size(); i++) {
            ArrayTableDataBindingColumn column = columns.get(i);
            if (column != null && columnId.equals(column.getId())) {
                columnNum = i;
                return;
            }
        }
    }
}
