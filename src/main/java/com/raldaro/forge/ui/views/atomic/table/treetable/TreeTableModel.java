/*
 * Data source for a tree table: structural queries such as root, children, parent and lookup by
 * path, per-node capabilities such as selectable, checkable, editable and draggable, plus cell
 * views, sortability and sort keys per column. SimpleTreeTable calls getChildrenInSameThread to
 * load ancestors before resolving a selected path.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.entities.View;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TreeTableModel {

    boolean hasSingleLevel();

    boolean hasChildren(@NotNull Object node);

    boolean areChildrenReady(@NotNull Object node);

    boolean isSelectable(@NotNull Object node);

    boolean isCheckable(@NotNull Object node);

    boolean isCellEditable(@NotNull Object node, int columnIndex);

    @Nullable View getCellView(@NotNull Object node, int columnIndex);

    @NotNull List<?> getChildren(@NotNull Object node);

    @NotNull List<?> getChildrenInSameThread(@NotNull Object node);

    @NotNull Object getRoot();

    @NotNull Object getObject(@NotNull Object node);

    @Nullable Object getNode(@NotNull List<?> treePath);

    @Nullable
    Object getParentNode(@NotNull Object node);

    boolean isNodeDraggable(@NotNull Object node);

    @NotNull Map<Type, List<Writable>> getSortKeys(int columnIndex);

    boolean isSortable(int columnIndex);

    @NotNull
    View getCurrentCellEditor();

}
