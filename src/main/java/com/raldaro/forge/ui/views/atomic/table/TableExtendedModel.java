/*
 * Adds to TableModel a sort operation that takes a list and a SortComparator and returns a
 * DataList.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.DataList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TableExtendedModel extends TableModel {
    @NotNull DataList<?> sort(@NotNull List<?> list, @NotNull SortComparator comparator);
}
