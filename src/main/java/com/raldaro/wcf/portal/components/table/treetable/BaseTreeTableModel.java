package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.tree.BaseTreeModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Base Adapter for TreeTableModel. Subclasses need to provide the visual descriptions of the nodes.
* <p/>
*/
public abstract class BaseTreeTableModel extends BaseTreeModel implements TreeTableModel {

  /**
   * Does nothing by default; subclasses that cache node data override this to drop it.
   */
  @Override
  public void reset() {
  }

  /**
   * Nodes are not deletable by default, so deleteNode is never reached through a well-behaved
   * caller.
   */
  @Override
  public boolean isDeletable(@NotNull final Object obj) {
    return false;
  }

  /**
   * Callers are expected to check isDeletable first; the default throws because that check always
   * fails.
   */
  @Override
  public boolean deleteNode(@NotNull final String uniqueId, @NotNull final ComponentContext componentContext) {
    throw new UnsupportedOperationException("deleteNode is not supported");
  }

  @Override
  public boolean isRaisable(@NotNull final Object figureNode, @NotNull final ComponentContext componentContext) {
    return false;
  }

  /**
   * Reached only if a subclass makes isRaisable true without overriding this too.
   */
  @Override
  public boolean raiseNode(@NotNull final Object figureNode) {
    throw new UnsupportedOperationException("raiseNode is not supported");
  }

  @Override
  public boolean isLowerable(@NotNull final Object figureNode, @NotNull final ComponentContext componentContext) {
    return false;
  }

  /**
   * Reached only if a subclass makes isLowerable true without overriding this too.
   */
  @Override
  public boolean lowerNode(@NotNull final Object figureNode) {
    throw new UnsupportedOperationException("lowerNode is node supported");
  }

  /**
   * Check if cell data is ready. Can be overwritten to implement asynchron loading of cell data
   *
   * @param componentContext
   * @param node   the node
   * @param column the column
   * @return false, if cell data needs to be loaded
   */
  @Override
  public boolean isCellDataReady(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
    return true;
  }

  /**
   * Gets an application specific progress tracker. The progress tracker will be used to report it's state to the Treetable view.
   *
   * @param obj     the node
   * @param columnIndex the column
   * @return ProgressTracker an application specific progress tracker
   */
  @Override
  @Nullable
  public ProgressTracker getCellProgressTracker(@NotNull final Object obj, final int columnIndex) {
    return null;
  }

  @Override
  public String getCellProgressText(@NotNull final ComponentContext componentContext, @NotNull final Object obj, final int col) {
    return null;
  }

  /**
   * Every cell of a node gets the node-level styles unless a subclass overrides this.
   */
  @Override
  @NotNull
  public Set<String> getStyles(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int col) {
    return getStyles(node, componentContext);
  }

  /**
   * The empty string means no specific drop-down label.
   */
  @Override
  @NotNull
  public String getDropDownLabel(@NotNull final ComponentContext componentContext, @NotNull final Object obj) {
    return "";
  }
}
