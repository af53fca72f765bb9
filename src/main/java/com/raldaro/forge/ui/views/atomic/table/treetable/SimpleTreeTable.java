/*
 * Tree-shaped table view on top of BaseSimpleTable: a TreeTableSupport wrapping the model maps
 * rows to tree nodes and tracks which paths are expanded, and this class adds per-row tree data
 * such as level, expanded state, progress placeholders, selection and draggability. An optional
 * single-selection mode keeps the selected node path in a SingleTreeSelectionModel whose property
 * changes are forwarded to the cell container. Expanding or collapsing clears the cached row count
 * before rows and selection are rendered again. Changing the sort column drops the model's sorted
 * children, and sorting drops its node-to-row mapping so rows are rebuilt.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.ui.views.atomic.table.BaseSimpleTable;
import com.raldaro.forge.ui.views.atomic.table.CellContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleTreeTable extends BaseSimpleTable {

    /**
     * Postfix ids returned by LoadingNode and SortingNode, marking placeholder rows.
     */
    static final String TMP_LOADING_NODE = "_tmpLoadingNode";
    static final String TMP_SORTING_NODE = "_tmpSortingNode";

    @NotNull
    private SingleTreeSelectionModel singleSelectionModel;

    private boolean singleSelectionEnabled;

    public SimpleTreeTable(final @NotNull TreeTableModel model, final @NotNull CellContainer container) {
        super(new TreeTableSupport(model), container);
        // init runs only after the support has been handed to the base constructor, so it can bind
        // back to this fully registered table.
        this.getTableSupport().init(this);

        singleSelectionModel = new SingleTreeSelectionModel();
        // Selection changes reach the container as propertyChanged events; removeListeners takes
        // this registration away again.
        singleSelectionModel.addListener("propertyChanged", container);
    }

    @Override
    public @NotNull TreeTableSupport getTableSupport() {
        return (TreeTableSupport)super.getTableSupport();
    }

    /**
     * Expects a numeric rowIndex and a subAction string; "expand" expands the row's node path, and
     * any other value, including null, collapses it.
     */
    public void toggle(final @NotNull Map<String, ?> args) {
        int rowIndex = ((Number) args.get("rowIndex")).intValue();
        String subAction = (String) args.get("subAction");

        TreeTableSupport tableSupport = getTableSupport();
        TreeTableExtendedModel treeModel = tableSupport.getTreeModel();
        Object node = treeModel.getNodeFromRow(rowIndex);
        assert node != null;

        List<?> treePath = treeModel.getTreePath(node);

        if("expand".equals(subAction)) {
            tableSupport.expandNode(treePath);
        } else {
            tableSupport.collapseNode(treePath);
        }
        // Expanding or collapsing changes how many rows are visible, so the cached row count is
        // cleared to -1 before rows and selection are rendered again.
        setCachedRowCount(-1);
        renderRowsInfo();
        renderSelection();
    }

    @Override
    public void setSortColumn(final int sortColumn) {
        // Sorted children are discarded only when the column actually changes, so choosing the
        // same column again keeps them.
        if(getTableSupport().getSortColumn() != sortColumn) {
            getTableSupport().getTreeModel().resetSortedChildren();
        }
        super.setSortColumn(sortColumn);
    }

    @Override
    public void sort() {
        // With external sorting nothing happens here; otherwise the node-to-row mapping is dropped
        // and the container is asked to redraw its rows.
        if(!isExternalSorting()) {
            getTableSupport().getTreeModel().resetNodeRowMapping();
            container.invalidateRows();
        }
    }

    @Override
    protected @NotNull Map<String, Object> createRowData(final int rowIndex, final @NotNull List<Map<String, Object>> cells,
                                                         Object singleSelectionItem) {
        final Map<String, Object> rowData = super.createRowData(rowIndex, cells, singleSelectionItem);
        TreeTableSupport tableSupport = getTableSupport();
        final TreeTableExtendedModel treeModel = tableSupport.getTreeModel();
        final Object node = treeModel.getNodeFromRow(rowIndex);
        assert node != null : "Failed to look up node from row:" + rowIndex;
        List<?> treePath = treeModel.getTreePath(node);
        // The level is the length of the node's tree path, e.g. a path of three nodes gives level
        // 3.
        int level = treePath.size();

        rowData.put("level", level);

        // Placeholder rows get a progress message instead of an expanded flag, and only real nodes
        // with children report expansion, so leaf rows carry no expanded key.
        if(node instanceof LoadingNode) {
            rowData.put("progress", Collections.singletonMap("message", "Loading…"));
        } else if(node instanceof SortingNode) {
            rowData.put("progress", Collections.singletonMap("message", "Sorting…"));
        } else if(treeModel.hasChildren(node)) {
            rowData.put("expanded", tableSupport.isExpanded(treePath));
        }

        if(singleSelectionEnabled) {
            // Compares this row's whole path with singleSelectionItem by list equality.
            rowData.put("selected", treePath.equals(singleSelectionItem));
        }

        boolean nodeDraggable = getTableSupport().getTreeModel().isNodeDraggable(node);
        // The draggable key is added only when true and is otherwise absent.
        if(nodeDraggable) {
            rowData.put("draggable", true);
        }

        return rowData;
    }

    @Override
    public void removeListeners() {
        singleSelectionModel.removeListener("propertyChanged", container);
    }

    public void setSingleSelection(final boolean enabled) {
        // Changing the mode queues a column-info render, since the column data and selection
        // policy depend on it; setting the same value again does nothing.
        if(this.singleSelectionEnabled != enabled) {
            this.singleSelectionEnabled = enabled;
            renderItems.add(RenderItem.renderColumnsInfo);
        }
    }

    public boolean isSingleSelectionEnabled() {
        return singleSelectionEnabled;
    }

    public @NotNull SingleTreeSelectionModel getSingleSelectionModel() {
        return singleSelectionModel;
    }

    @Override
    public @NotNull Map<String, Object> getColumnData() {
        Boolean singleLevel = null;
        // singleLevel is computed and sent only while a column-info render is pending.
        if(renderItems.contains(RenderItem.renderColumnsInfo)) {
            singleLevel = getTableSupport().getTreeModel().hasSingleLevel();
        }
        Map<String, Object> colData = super.getColumnData();
        if(singleLevel != null) {
            colData.put("singleLevel", singleLevel);
        }
        return colData;
    }

    @Override
    protected boolean reviseFirstVisibleRow() {
        boolean result = false;
        // Returns true only when single selection is on, a non-empty path is selected and that row
        // had to be scrolled into view.
        if(singleSelectionEnabled) {
            List<?> nodePath = (List<?>) singleSelectionModel.get("selectedPath");
            if(nodePath != null && ! nodePath.isEmpty()) {
                result = reviseFirstVisibleRow(nodePath);
            }
        }
        return result;
    }

    /**
     * Resolves the path to a node, loading ancestors synchronously if it is not found yet, and
     * moves firstVisibleRow to that node's row when the row is not already visible; returns
     * whether it moved.
     */
    public boolean reviseFirstVisibleRow(final @NotNull List<?> nodePath) {
        boolean result = false;
        TreeTableExtendedModel treeModel = getTableSupport().getTreeModel();
        Object node = treeModel.getNode(nodePath);
        if(node == null) {
            // Walks path prefixes of length 1 up to size minus 1, e.g. for [a, b, c] it loads the
            // children of [a] and then of [a, b], stopping at the first prefix that does not
            // resolve.
            for(int i=1; i< nodePath.size(); i++) {
                Object aNode = treeModel.getNode(nodePath.subList(0, i));
                if(aNode == null) {
                    break;
                }
                treeModel.getChildrenInSameThread(aNode);
            }
            // Retried after the ancestors' children were fetched; if it is still null,
            // firstVisibleRow is left unchanged.
            node = treeModel.getNode(nodePath);
        }
        if(node != null) {
            int rowIndex = treeModel.getRowFromNode(node);
            if(!isRowVisible(rowIndex)) {
                result = true;
                firstVisibleRow = rowIndex;
            }
        }
        return result;
    }

    @Override
    protected void renderSelectionPolicy(final @NotNull Map<String, Object> data) {
        if(singleSelectionEnabled) {
            data.put("selectionPolicy", "single");
        }
    }

    @Override
    protected @Nullable Object getSingleSelectionItem() {
        if(singleSelectionEnabled) {
            return singleSelectionModel.get("selectedPath");
        }
        return null;
    }

    @Override
    protected void renderSelectionOptions(final @NotNull Map<String, Object> data) {
        if(singleSelectionEnabled) {
            List<?> nodePath = (List<?>) singleSelectionModel.get("selectedPath");
            // -1 is sent when nothing is selected or the selected path no longer resolves to a
            // node.
            int selectedIndex = -1;
            if(nodePath != null && ! nodePath.isEmpty()) {
                TreeTableExtendedModel treeModel = getTableSupport().getTreeModel();
                Object node = treeModel.getNode(nodePath);
                if(node != null) {
                    selectedIndex = treeModel.getRowFromNode(node);
                }
            }
            data.put("selectedIndex", selectedIndex);
        }
    }


}
