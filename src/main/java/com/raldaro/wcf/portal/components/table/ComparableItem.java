/*
 * One row as seen by sorting: AbstractSortAdapter builds one per row index and passes pairs to
 * RowComparator, and a column value read from it may be null.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple item abstraction supporting sorting
 *
 */
public interface ComparableItem {
  @Nullable
  Object getValueAt(@NotNull ComponentContext componentContext, int column);
}
