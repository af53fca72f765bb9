/*
 * Filterable table model that can map a filtered node id back to its original node's id.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.portal.components.table.FilterableTableModel;

import org.jetbrains.annotations.NotNull;

public interface FilterableTreeTableModel extends FilterableTableModel {
  @NotNull
  String getOriginalNodeId(@NotNull final String uniqueId);
}
