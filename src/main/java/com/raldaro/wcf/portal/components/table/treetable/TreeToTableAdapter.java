/*
 * Presents a tree-table model as a flat table model: each table row is resolved to a tree node
 * through getNodeFromRow, and the cell query is then passed to the tree model for that node. Rows
 * that resolve to null or to a TmpNode get neutral answers such as null values or empty styles
 * instead of being sent on. Sorting runs only in TABLE view mode, and the comparisons read values
 * through getValueForSortingAt by way of ComparableRow. Column elements, headers and the empty
 * message go straight through to the tree model.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.table.AbstractSortAdapter;
import com.raldaro.wcf.portal.components.table.ComparableItem;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeToTableAdapter extends AbstractSortAdapter {
  private final TreeTableExtendedModel treeModel;

  public TreeToTableAdapter(@NotNull final TreeTableExtendedModel treeModel) {
    this.treeModel = treeModel;
  }

  public void resetSortIndexes() {
    // The tree model's sorted children are reset too, so tree order and table order are dropped
    // together.
    super.resetSortIndexes();
    treeModel.resetSortedChildren();
  }

  public void reset() {
    treeModel.reset();
  }

  @NotNull
  public TableModel getOriginalModel() {
    // The adapter itself counts as the original model.
    return this;
  }

  public boolean isCellDataReady(@NotNull ComponentContext componentContext, int row, int column) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    if (node != null)
      return treeModel.isCellDataReady(componentContext, node, column);
    // A row with no node is reported as ready, so no progress is shown for it.
    return true;
  }

  public ProgressTracker getCellProgressTracker(int row, int column, @NotNull ComponentContext componentContext) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    if (node != null)
      return treeModel.getCellProgressTracker(node, column);
    return null;
  }

  public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
    // Sort indexes are cleared before the tree refresh so that no stale sorted order outlives the
    // new data; a TreeModelException is rethrown wrapped in a TableModelException.
    resetSortIndexes();
    try {
      treeModel.refresh(componentContext);
    } catch (TreeModelException e) {
      throw new TableModelException(e);
    }
  }

  public boolean isSelectable(@NotNull ComponentContext componentContext, int row) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    if (node != null) {
      // TmpNode rows can never be selected, while a row with no node counts as selectable.
      if (node instanceof TmpNode) {
        return false;
      }
      return treeModel.isSelectable(node, componentContext);
    }
    return true;
  }

  public boolean isDraggable(@NotNull ComponentContext componentContext, int row) {
    return false;
  }

  public TreeTableExtendedModel getTreeTableModel() {
    return treeModel;
  }

  public int getRowCount(@NotNull ComponentContext componentContext) {
    return treeModel.getRowCount(componentContext);
  }

  public void sort(@NotNull RowComparator comp, @NotNull ComponentContext componentContext) {
    // In TREE mode the comparator is ignored and the rows keep tree order.
    if (treeModel.getViewMode() == ViewMode.TABLE) {
      super.sort(comp, componentContext);
    }
  }

  @NotNull
  public Object getRowAt(int row) {
    // Rows can't be looked up as objects here; callers have to work with row indexes.
    throw new UnsupportedOperationException("not supported");
  }
  
  public int getRowIndexOf(@NotNull Object rowObject) {
    throw new UnsupportedOperationException("not supported");
  }

  public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    if (node != null && !(node instanceof TmpNode)) {
      return treeModel.getValueAt(componentContext, node, column);
    }
    return null;
  }

  public String getEmptyMessage(@NotNull ComponentContext componentContext) {
    return treeModel.getEmptyMessage(componentContext);

  }

  @NotNull
  public Set<String> getStyles(@NotNull ComponentContext componentContext, int row, int column) {
    Object node = treeModel.getNodeFromRow(row, componentContext);

    if (node != null && !(node instanceof TmpNode)) {
      return treeModel.getStyles(componentContext, node, column);
    }
    return Collections.emptySet();
  }

  @Override
  public String getCellProgressText(@NotNull ComponentContext componentContext, int row, int col) {
    Object node = treeModel.getNodeFromRow(row, componentContext);

    if (node != null && !(node instanceof TmpNode)) {
      return treeModel.getCellProgressText(componentContext, node, col);
    }
    return null;
  }

  @NotNull
  public String getDropDownLabel(@NotNull ComponentContext componentContext, int row) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    // Unlike the value accessors, there is no TmpNode check; the row must resolve to a node.
    assert (null != node);
    return treeModel.getDropDownLabel(componentContext, node);
  }

  @Override
  @NotNull
  public List<?> getTopColumnElements() {
    return treeModel.getTopColumnElements();
  }

  @Override
  @NotNull
  public List<?> getChildColumnElements(@NotNull Object columnElement) {
    return treeModel.getChildColumnElements(columnElement);
  }

  @Override
  @NotNull
  public Object getColumnElement(@NotNull String id) {
    return treeModel.getColumnElement(id);
  }

  @Override
  @NotNull
  public String getColumnElementId(@NotNull Object columnElement) {
    return treeModel.getColumnElementId(columnElement);
  }

  @Override
  @Nullable
  public Object getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
    return treeModel.getHeaderTooltip(componentContext, columnElement);
  }

  @Override
  @Nullable
  public Object getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
    return treeModel.getHeader(componentContext, columnElement);
  }

  public Object getTooltip(@NotNull ComponentContext componentContext, int row, int column) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    if (node != null && !(node instanceof TmpNode)) {
      return treeModel.getTooltip(componentContext, node, column);
    }
    return null;
  }

  public Object getValueForSortingAt(@NotNull ComponentContext componentContext, int row, int column) {
    Object node = treeModel.getNodeFromRow(row, componentContext);
    if (node != null && !(node instanceof TmpNode)) {
      return treeModel.getValueForSortingAt(componentContext, node, column);
    }
    return null;
  }

  @Nullable
  public Object getSummaryRowValue(@NotNull ComponentContext componentContext, int columnIndex) {
    // The adapter supplies no summary row values or tooltips.
    return null;
  }

  @Nullable
  public Object getSummaryRowTooltip(@NotNull ComponentContext componentContext, int column) {
    return null;
  }

  @NotNull
  protected ComparableItem createComparableRow(@NotNull Integer index) {
    return new ComparableRow(index);
  }

  /**
   * Sort item for one row index; the comparator reads its values through getValueForSortingAt, so
   * a TmpNode or unresolved row compares as null.
   */
  protected class ComparableRow implements ComparableItem {
    protected final int rowIndex;

    protected ComparableRow(int rowIndex) {
      this.rowIndex = rowIndex;
    }

    @Nullable
    public Object getValueAt(@NotNull ComponentContext componentContext, int column) {
      return getValueForSortingAt(componentContext, rowIndex, column);
    }
  }

}
