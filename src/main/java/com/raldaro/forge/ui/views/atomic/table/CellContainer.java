/*
 * Contract for the view that hosts the table's cells. BaseSimpleTable asks it about empty-row
 * mode, drop infos and droppability, and fires sortOrder and sortColumnId property events through
 * it.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.Entity;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CellContainer extends Container, Entity, Listener {
  void invalidate();

  void invalidateRows();

  boolean useEmptyRow();

  void setSorting(boolean sorting);

  @Nullable
  List<Map<String, Object>> getAllowDropInfos();

  boolean isDroppable();

  void setData(@NotNull List<?> data, boolean keepState);

  @NotNull
  DataList<?> getData();

  void emitPropertyChanged(@NotNull String name, @Nullable Object value);
}
