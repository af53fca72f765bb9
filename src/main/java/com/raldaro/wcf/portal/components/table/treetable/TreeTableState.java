/*
 * Table state for a tree table that hands selection, expansion, view mode and the row model over
 * to a shared tree state. The table-facing model is built as a TreeToTableAdapter around the tree
 * state's extended model, and filtering can later swap in a filterable wrapper that is bound to
 * both the tree state and this table state. Sorting, sort-order changes and unmapping all reset
 * the model's node-to-row mapping so that row lookups are recomputed. Sorting and sorted/unsorted
 * row translation apply only in TABLE view mode; in TREE mode rows pass through unchanged.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.portal.components.filter2.FilterModel;
import com.raldaro.wcf.portal.components.table.CellValueRenderHelper;
import com.raldaro.wcf.portal.components.table.FilterableTableModel;
import com.raldaro.wcf.portal.components.table.SortOrder;
import com.raldaro.wcf.portal.components.table.TableExtendedModel;
import com.raldaro.wcf.portal.components.table.TableFilterModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.components.table.largedata.ScrollBarState;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TreeTableState extends LargeDataTableState {
  /**
   * Shared tree state; it supplies the model, the selection model, the view mode and the expansion
   * state used throughout this class.
   */
  private TreeForTreeTableState treeState;
  protected boolean searchOnlyFirstNodeInBranch;
  private int maxSearchDepth;
  private boolean initSearchAllTree = true;
  private boolean showFilteredPath = true;


  public TreeTableState(final TreeForTreeTableState treeState) {
    this.treeState = treeState;
  }

  /**
   * The mapping reset runs after the base unmap so that node rows are recomputed against the
   * unsorted order.
   */
  @Override
  public void unMapSorting() {
    super.unMapSorting();
    getTreeTableModel().resetNodeRowMapping();
  }

  public boolean isMultiSelection() {
    return treeState.isMultiSelection();
  }

  /**
   * The context is unused; the selection is cleared on the tree state's selection model.
   */
  public void resetSelection(@NotNull ComponentContext componentContext) {
    getTreeState().getTreeSelectedModel().resetSelection();
  }

  public void setMultiSelection(boolean multiSelection) {
    treeState.setMultiSelection(multiSelection);
  }

  @NotNull
  protected FilterModel createFilterModel() {
    return new PlainTreeTableFilterModel(this);
  }

  /**
   * The mapping is reset only when the base class reports a real change, so setting the same order
   * again costs nothing.
   */
  public boolean setCurrentSortOrder(@NotNull SortOrder currentSortOrder) {
    boolean madeChange = super.setCurrentSortOrder(currentSortOrder);
    if (madeChange)
      getTreeTableModel().resetNodeRowMapping();
    return madeChange;
  }

  public boolean isShowFilteredPath() {
    return showFilteredPath;
  }

  public void setShowFilteredPath(boolean showFilteredPath) {
    this.showFilteredPath = showFilteredPath;
  }

  public void sort(@NotNull ComponentContext componentContext) {
    // The base table sort runs only in TABLE mode, so in TREE mode the rows keep tree order.
    if (treeState.getViewMode() == ViewMode.TABLE) {
      super.sort(componentContext);
    }
    //reset even when disabled sort, after reset model should update the node mappings in any case
    getTreeTableModel().resetNodeRowMapping();
  }

  /**
   * The selection model is flagged as select-all first, and then a walk from the root adds every
   * selectable node that can be reached through expanded nodes; a null root adds nothing.
   */
  public void selectAll(@NotNull ComponentContext componentContext) {
    treeState.getTreeSelectedModel().selectAll();
    TreeTableModel model = getTreeTableModel();
    Object root = model.getRoot();
    if (root != null) {
      selectNode(root, componentContext);
    }
  }

  /**
   * Depth-first walk: a node is added if selectable (plus its sub-branch unless auto-selection is
   * disabled), and its children are visited only if it is expanded. For example, with an expanded
   * root holding a collapsed A (child A1) and B, the walk visits root, A and B but never A1. A
   * non-selectable but expanded node still has its children visited.
   */
  private void selectNode(@NotNull Object node, @NotNull ComponentContext componentContext) {
    TreeTableModel model = getTreeTableModel();
    String nodeId = model.getUniqueId(node);
    if (model.isSelectable(node, componentContext)) {
      treeState.getTreeSelectedModel().addSelectedNodeId(nodeId);
      TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
      if (selectionModel.getSubBranchAutoSelection() != TreeSelectionModel.SubBranchAutoSelection.disabled) {
        selectionModel.setSelectedSubBranch(nodeId, componentContext);
      }
    }
    if (treeState.isExpanded(nodeId)) {
      List<?> childs = model.getChildren(node, componentContext);
      for (Object child : childs) {
        selectNode(child, componentContext);
      }
    }
  }

  public TreeForTreeTableState getTreeState() {
    return treeState;
  }

  /**
   * @return unsortedRow, transform soredRow to unsortedRow for @link{ComponentContext}
   * @noinspection RewriteUsingComponentContext
   */
  public int getUnsortedRow(int sortedRow) {
    // TREE mode never sorts, so a sorted row equals its unsorted row.
    if (treeState.getViewMode() == ViewMode.TREE)
      return sortedRow;

    return super.getUnsortedRow(sortedRow);
  }

  /**
   * @return sortedRow for UI component
   * @noinspection RewriteUsingComponentContext
   */
  public int getSortedRow(int row) {
    if (treeState.getViewMode() == ViewMode.TREE)
      return row;

    return super.getSortedRow(row);
  }

  /**
   * TreeTable can not be initialized with @link{TableModel} because all states bind to TreeState.
   */
  public void setModel(@NotNull TableModel model) {
    // A tree table must get its model through setModel(TreeForTreeTableState) so that table and
    // tree share one model.
    throw new IllegalStateException("This methiod is not supported in TreeTable");
  }

  public void setModel(@NotNull TreeForTreeTableState treeState) {
    // The model of the state passed in is wrapped; the treeState field itself is not replaced.
    setModelInternal(createTableExtendedModel(treeState.getModel()));
  }

  public TableExtendedModel createTableExtendedModel(@NotNull TableModel model) {
    throw new IllegalStateException("This methiod is not supported in TreeTable");
  }

  /**
   * Chosen over the TableModel overload whenever the argument is statically a
   * TreeTableExtendedModel.
   */
  public TableExtendedModel createTableExtendedModel(@NotNull TreeTableExtendedModel treeModel) {
    return new TreeToTableAdapter(treeModel);
  }


  //This method will return original model, use especially accuratly
  public TreeTableModel getOriginalTreeTableModel() {
    return getTreeTableModel().getOriginalModel();
  }

  public TreeTableExtendedModel getTreeTableModel() {
    return treeState.getModel();
  }

  @Override
  public void postRefresh(@NotNull ComponentContext componentContext) {
    super.postRefresh(componentContext);
    // After a refresh the root may be hidden, so its expansion is requested again.
    expandRootIfNotVisible();
  }

  /**
   * Filters unconditionally, unlike filterIfNeeded, which checks the filter model first. The
   * assert requires the adapter installed by setModel.
   */
  public void forceFilter(@NotNull ComponentContext componentContext) {
    assert (getModel() instanceof TreeToTableAdapter);
    TreeTableExtendedModel treeExtendedModel = getTreeTableModel();
    if (!(treeExtendedModel instanceof FilterableTableModel)) {
      // Called for its side effect of replacing the model with a filterable wrapper.
      getFilterableTableModel();
    }
    // Read again so the cast below sees the wrapper installed above rather than the old model.
    TreeTableModel model = getTreeTableModel();
    ((FilterableTableModel) model).filter(componentContext);
  }

  @NotNull
  public FilterableTableModel getFilterableTableModel() {
    TreeTableExtendedModel treeExtendedModel = getTreeTableModel();
    // The wrapping happens only once; later calls find a FilterableTableModel and return it as is.
    if (!(treeExtendedModel instanceof FilterableTableModel)) {
      // wrap the current model into a filterable one and bind it to both tree and table
      treeExtendedModel = treeState.createTreeTableExtendedModel(treeExtendedModel, this);
      treeState.setTreeTableExtendedModel(treeExtendedModel);
      setTableExtendedModel(createTableExtendedModel(treeExtendedModel));
    }
    return (FilterableTableModel) treeExtendedModel;

  }

  public void filterIfNeeded(@NotNull ComponentContext componentContext) {
    FilterModel fModel = filterModel;
    // Filtering runs only for a TableFilterModel that is set or in search mode; otherwise the
    // model is left untouched.
    if (fModel instanceof TableFilterModel && (fModel.isSet() || fModel.isSearchMode())) {
      if (!(getTreeTableModel() instanceof FilterableTableModel)) {
        getFilterableTableModel();
      }
      TreeTableModel model = getTreeTableModel();
      // A NodeFilterModel with the custom scroll bar only prepares the filter to run in process
      // instead of filtering right away.
      if (fModel instanceof NodeFilterModel && getScrollBarState().isUseCustomScrollBar()) {
        ((FilterableTableModel) model).prepareFilterInProcess(componentContext);
      } else {
        ((FilterableTableModel) model).filter(componentContext);
      }
    }
  }

  
  protected void expandRootIfNotVisible() {
    // A null root is skipped; when the root is rendered, nothing is expanded here.
    if (!treeState.isRenderRoot()) {
      Object root = getTreeTableModel().getRoot();
      if (root != null)
        treeState.expandParents(root);
    }
  }

  public <T extends ComponentContext> int getSpanRowCount(int row, int col, @NotNull T componentContext, @NotNull CellValueRenderHelper<T> helper) throws IOException {
    // Every cell spans exactly one row in a tree table.
    return 1;
  }

  @Override
  public void makeSelectedIndexesVisible(@NotNull ComponentContext componentContext, @NotNull OutputType outputType) {
    // Scrolling happens only with the custom scroll bar and only when no selected row is already
    // visible; it then targets the single selected node id.
    if (getScrollBarState().isUseCustomScrollBar()) {
      if (!isSelectedIndexVisible(componentContext, outputType)) {
        TreeSelectionModel selectionModel = getTreeState().getTreeSelectedModel();
        String selectionId = selectionModel.getSelectedNodeId(componentContext);
        if (selectionId != null) {
          Object node = getTreeTableModel().getNode(selectionId);
          if (node != null) {
            int index = getTreeTableModel().getRowFromNode(node, componentContext);
            // -1 means the node has no row in the current rows, so there is nothing to scroll to.
            if (index != -1)
              getScrollBarState().makeIndexVisible(index, componentContext);
          }
        }
      }
    }
  }

  @Override
  public boolean isSelectedIndexVisible(@NotNull ComponentContext componentContext, @NotNull OutputType outputType) {
    ScrollBarState scrollState = getScrollBarState();
    TreeSelectionModel selectionModel = getTreeState().getTreeSelectedModel();
    Object node;
    int index;
    String nodeId;
    TreeSelectionModel.SelectionMode mode = selectionModel.getSelectionMode();
    // True as soon as any selected node maps to a visible row; any other selection mode falls
    // through to false.
    switch (mode) {
    case single:
      nodeId = selectionModel.getSelectedNodeId(componentContext);
      if (nodeId != null) {
        node = getTreeTableModel().getNode(nodeId);
        if (node != null) {
          index = getTreeTableModel().getRowFromNode(node, componentContext);
          if (index != -1 && scrollState.isRowVisible(index, componentContext, outputType))
            return true;
        }
      }
      break;
    case multi:
      Set<String> selectedNodeIds = selectionModel.getSelectedNodeIds(componentContext);
      if (selectedNodeIds != null) {
        for (String selectedId : selectedNodeIds) {
          node = getTreeTableModel().getNode(selectedId);
          // Every selected id is expected to resolve to a node; a selected node without a row (-1)
          // is skipped.
          assert (node != null);
          index = getTreeTableModel().getRowFromNode(node, componentContext);
          if (index != -1 && scrollState.isRowVisible(index, componentContext, outputType))
            return true;
        }
      }
      break;
    }
    return false;
  }

  public int getMaxSearchDepth() {
    return maxSearchDepth;
  }

  public void setMaxSearchDepth(int maxSearchDepth) {
    this.maxSearchDepth = maxSearchDepth;
  }

  public boolean isSearchOnlyFirstNodeInBranch() {
    return searchOnlyFirstNodeInBranch;
  }

  public boolean isInitSearchAllTree() {
    return initSearchAllTree;
  }

  public void setInitSearchAllTree(boolean initSearchAllTree) {
    this.initSearchAllTree = initSearchAllTree;
  }
}
