package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.tree.TreeNodeModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  @see com.raldaro.wcf.portal.components.tree.TreeNodeModel
 */
public abstract class TreeTableNodeModel extends TreeNodeModel implements TreeTableModel {
  /**
   * Subclasses get default answers for every table-specific method below, so they only need to
   * implement the tree part.
   */
  public TreeTableNodeModel() {
  }

  //Do nothing here
  public void reset() {
  }

  /**
   * Default implement for interface
   * @param node
   * @return
   */
  public boolean isDeletable(@NotNull Object node) {
    // No node is deletable by default; a subclass that returns true here must also override
    // deleteNode.
    return false;
  }

  /**
   * Default implement for interface
   * @param uniqueId
   * @param componentContext
   * @return
   */
  public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext) {
    // This throws instead of returning false, so reaching it means isDeletable was overridden
    // without deleteNode.
    throw new UnsupportedOperationException("deleteNode is not supported");
  }

  /**
   * Default implement for interface
   * @param node
   * @param componentContext
   * @return
   */
  public boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return false;
  }

  /**
   * Default implement for interface
   * @param node
   * @return
   */
  public boolean raiseNode(@NotNull Object node) {
    // Paired with isRaisable, which returns false by default; override both together.
    throw new UnsupportedOperationException("raiseNode is not supported");
  }

  /**
   * Default implement for interface
   * @param node
   * @param componentContext
   * @return
   */
  public boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext) {
    return false;
  }

  /**
   * Default implement for interface
   * @param node
   * @return
   */
  public boolean lowerNode(@NotNull Object node) {
    // Paired with isLowerable, which returns false by default; override both together.
    throw new UnsupportedOperationException("lowerNode is node supported");
  }

  /**
   * Default implement for interface
   * @param componentContext
   * @param node
   * @param column
   * @return
   */
  public boolean isCellDataReady(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
    // Cells count as ready by default, which is why the progress tracker and progress text below
    // default to null.
    return true;
  }

  /**
   * Default implement for interface
   * @param node
   * @param column
   * @return
   */
  @Nullable
  public ProgressTracker getCellProgressTracker(@NotNull Object node, int column) {
    return null;
  }

  /**
   * Default implement for interface
   * @param componentContext
   * @param node
   * @param col
   * @return
   */
  public String getCellProgressText(@NotNull ComponentContext componentContext, @NotNull Object node, int col) {
    return null;
  }

  /**
   * Default implement for interface
   * @param componentContext
   * @param node
   * @param col
   * @return
   */
  @NotNull
  public Set<String> getStyles(@NotNull ComponentContext componentContext, @NotNull Object node, int col) {
    // The column is ignored and the node-level getStyles is used, so every cell in a row gets the
    // same styles. Note the reversed argument order.
    return getStyles(node, componentContext);
  }

  /**
   * Default implement for interface
   * @return
   */
  @NotNull
  public String getDropDownLabel(@NotNull ComponentContext componentContext, @NotNull Object rowObject) {
    return "";
  }
}
