/*
 * Adds sorting to a TableModel: sorting rows with a RowComparator, reporting whether the rows are
 * sorted, translating row indexes between sorted and unsorted order for a sort order, resetting
 * the sort indexes, and exposing the wrapped model.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;

public interface TableExtendedModel extends TableModel {
    public void resetSortIndexes();

    @NotNull
    TableModel getOriginalModel();

    boolean isSorted();

    void sort(@NotNull RowComparator comparator, @NotNull ComponentContext componentContext);

    int getSortedRow(int rowIndex, @NotNull SortOrder sortOrder);

    int getUnsortedRow(int rowIndex, @NotNull SortOrder sortOrder);
}
