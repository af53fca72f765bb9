/*
 * Connects a tree component to an owning TreeTable so that each visible tree node is drawn as one
 * of the table's rows. Most action handlers first call treeTable.stopProcess() and then run inside
 * a lock on the table state object. Render parts and checkChildrenReady use the same lock, so
 * changes to the tree and the drawing of rows happen one at a time. Expanding or collapsing a node
 * changes the expanded set in TreeForTreeTableState, which clears the model's node-row mapping.
 * The handler then asks for the table's "renderAllRowsFromToggle" part at the table's path.
 * Selection getters translate filtered node ids back to the ids of the original model.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.TimestampProvider;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.components.tree.TreeState;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeForTreeTable extends Tree {
    /**
     * The owning table. It draws every row, and its table state object is the monitor that all
     * handlers and render parts in this class lock on.
     */
    protected final TreeTable treeTable;
    protected static final String EXPAND_TREE_TABLE_NODE_ACTION = "EXPAND_TREE_TABLE_NODE_ACTION";
    protected static final String COLLAPSE_TREE_TABLE_NODE_ACTION = "COLLAPSE_TREE_TABLE_NODE_ACTION";
    private static final Log LOG = LogFactory.getLog(TreeForTreeTable.class);

    public TreeForTreeTable(String parentPath, String id, TreeForTreeTableState treeState, TreeTable treeTable) {
        super(parentPath, id, treeState);

        // the onselect for the tree is handled by the table
        setOption("onSelect", "''");

        this.treeTable = treeTable;
    }

    /**
     * Narrows the inherited model by a cast. It relies on the installed model being a
     * TreeTableModel, as the TreeForTreeTableState setters install TreeTableExtendedModel
     * instances.
     */
    @Override
    public TreeTableModel getModel() {
        return (TreeTableModel)super.getModel();
    }

    /**
     * The constructor only accepts a TreeForTreeTableState, and this cast depends on that.
     */
    @Override
    public TreeForTreeTableState getTreeState() {
        return (TreeForTreeTableState) super.getTreeState();
    }

    @ProcessAction(value= EXPAND_TREE_TABLE_NODE_ACTION)
    public String processExpandTreeTable(ActionContext actionContext) {
        // The request timestamp is taken from the table's provider, when there is one, before any
        // state is touched.
        TimestampProvider timestampProvider = treeTable.getTimestampProvider();
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        // Called before the lock is taken, not while holding it.
        treeTable.stopProcess();

        synchronized (treeTable.getTableState()) {
            String nodeId = actionContext.getParameter("id");

            // The assert is checked only when assertions are enabled. With them off, a missing id
            // reaches markNodeAsExpanded, whose parameter is @NotNull.
            assert nodeId != null;

            TreeState treeState = getTreeState();
            // TreeForTreeTableState.markNodeAsExpanded clears the node-row mapping when the
            // expanded set actually changes, so rows are renumbered on the following render.
            treeState.markNodeAsExpanded(nodeId);
            // Requests a full row re-render, and returns the table's path rather than this tree's,
            // so the response targets the whole table.
            actionContext.setPart("renderAllRowsFromToggle", new Object[0]);
            return treeTable.getPath();
        }
    }

    @ProcessAction(value = COLLAPSE_TREE_TABLE_NODE_ACTION)
    public String processCollapseTreeTable(ActionContext actionContext) {
        TimestampProvider timestampProvider = treeTable.getTimestampProvider();
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        treeTable.stopProcess();

        synchronized (treeTable.getTableState()) {
            String nodeId = actionContext.getParameter("id");

            assert nodeId != null;

            TreeState treeState = getTreeState();
            // The model is told about the collapse before the node is unmarked, so onCollapse runs
            // while the node is still in the expanded set.
            treeState.getModel().onCollapse(nodeId, actionContext);
            treeState.unmarkNodeAsExpanded(nodeId);
            actionContext.setPart("renderAllRowsFromToggle", new Object[0]);
            return treeTable.getPath();
        }
    }

    /**
     * This override and the next several run the inherited handler unchanged, but only after
     * stopping the table's process and while holding the table state lock.
     */
    @ProcessAction(value= "expand")
    @Override
    public String processExpand(ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()){
            return super.processExpand(actionContext);
        }
    }

    @ProcessAction(value= "collapse")
    @Override
    public String processCollapse(ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()){
            return super.processCollapse(actionContext);
        }
    }

    @ProcessAction(value= "select")
    @Override
    public String processSelect(ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()){
            return super.processSelect(actionContext);
        }
    }

    @ProcessAction(value= "popup")
    @Override
    public String processPopup(ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()){
            return super.processPopup(actionContext);
        }
    }

    @ProcessAction(value= "fetchMoreNodes")
    @Override
    public String processFetchMoreNodes(ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()) {
            // Clears the cached node-row mapping and sorted children before more nodes are
            // fetched, so the new children get row positions and a sort order.
            treeTable.getTableState().getTreeTableModel().resetNodeRowMapping();
            treeTable.getTableState().getTreeTableModel().resetSortedChildren();
            String nodeId = actionContext.getParameter("id");
            assert nodeId != null;
            // The indicator row id is the parent id followed by "_pdIndicator". For example,
            // "n42_pdIndicator" gives parent "n42"; the first occurrence of the suffix is used.
            int lastIdxParentId = nodeId.indexOf("_pdIndicator");
            assert lastIdxParentId != -1;
            String parentNodeId = nodeId.substring(0, lastIdxParentId);
            String returnPath = super.processFetchMoreNodes(actionContext, parentNodeId);
            // With the custom scroll bar, null is returned so no path is reloaded; otherwise the
            // path from the inherited handler is used.
            if (treeTable.getScrollBarState().isUseCustomScrollBar()) {
                return null;
            } else {
                return returnPath;
            }
        }
    }

    @ProcessAction(value= "children")
    @Override
    public String processChildren(ActionContext actionContext){
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()){
            return super.processChildren(actionContext);
        }
    }

    @ProcessAction(value= "add")
    @Override
    public String processAdd(ActionContext actionContext){
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()){
            return super.processAdd(actionContext);
        }
    }

    @ProcessAction(value= "delete")
    public String processDelete(ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()) {
            String nodeId = actionContext.getParameter("id");
            // Deletion is only attempted when an id is given. A null id, like a refused delete,
            // ends in the error log.
            boolean nodeDeleted = false;
            if (nodeId != null) {
                TreeTableModel model = getModel();
                nodeDeleted = model.deleteNode(nodeId, actionContext);
            }
            if (nodeDeleted) {
                TreeForTreeTableState treeState = getTreeState();
                // A deleted node is removed from the expanded set, which also clears the row
                // mapping, and from the selection, so neither keeps an id with no node.
                treeState.unmarkNodeAsExpanded(nodeId);

                TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
                if (selectionModel.isSelectedNodeId(nodeId, actionContext)) {
                    selectionModel.removeSelectedNodeId(nodeId);
                }
            } else {
                LOG.error("failed to delete node from tree: " + id + ", id=" + nodeId);
            }

            // Returns null whether or not the delete succeeded.
            return null;
        }
    }

    /**
     * Process a move up command
     * @param actionContext the w4g context
     * @return the path to reload (always null)
     */
    @ProcessAction(value= "moveup")
    public String processMoveUp(@NotNull ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()) {
            String nodeId = actionContext.getParameter("id");
            boolean nodeRaised = false;
            if (nodeId != null) {
                TreeTableModel model = getModel();
                // When the id does not resolve to a node, both the warning and the following error
                // are logged.
                Object node = model.getNode(nodeId);
                if (node != null) {
                    nodeRaised = model.raiseNode(node);
                } else {
                    LOG.warn("node not found, id=" + nodeId);
                }
            }
            if (!nodeRaised) {
                LOG.error("failed to move up node, id=" + nodeId);
            }

            return null;
        }
    }

    /**
     * Process a move down command
     * @param actionContext the w4g context
     * @return the path to reload (always null)
     */
    @ProcessAction(value= "movedown")
    public String processMoveDown(@NotNull ActionContext actionContext) {
        treeTable.stopProcess();
        synchronized (treeTable.getTableState()) {
            String nodeId = actionContext.getParameter("id");
            boolean nodeLowered = false;
            if (nodeId != null) {
                TreeTableModel model = getModel();
                Object node = model.getNode(nodeId);
                if (node != null) {
                    nodeLowered = model.lowerNode(node);
                } else {
                    LOG.warn("node not found, id=" + nodeId);
                }
            }
            if (!nodeLowered) {
                LOG.error("failed to move down node, id=" + nodeId);
            }

            return null;
        }
    }

    @RenderPart(value= "default")
    @Override
    public void renderDefaultPart(@NotNull FragmentContext fragmentContext) throws IOException {
        // Drawing holds the table state lock, so rows are not drawn while a handler is changing
        // the tree.
        synchronized (treeTable.getTableState()) {
            super.renderDefaultPart(fragmentContext);
        }
    }

    @RenderPart(value= "error")
    @Override
    public void renderError(@NotNull FragmentContext fragmentContext) throws IOException {
        synchronized (treeTable.getTableState()) {
            super.renderError(fragmentContext);
        }
    }

    @ProcessAction(value= "checkChildrenReady")
    @Override
    public String processCheckChildrenReady(@NotNull ActionContext actionContext) throws IOException {
        // Unlike the other action handlers, this one does not call stopProcess; it only takes the
        // lock.
        synchronized (treeTable.getTableState()) {
            String nodeId = actionContext.getParameter("nodeId");
            assert nodeId != null;

            TreeTableExtendedModel model = treeTable.getTableState().getTreeTableModel();
            Object node = model.getNode(nodeId);
            if (node != null) {

                ProgressTracker tracker = model.getChildrenProgressTracker(node);

                // A null tracker counts as finished. The model caches are cleared so the newly
                // loaded children get rows.
                if (tracker == null || isComplete(tracker)) {
                    //Give the model a chance to clean-up
                    treeTable.getTableState().getTreeTableModel().resetNodeRowMapping();
                    treeTable.getTableState().getTreeTableModel().resetSortedChildren();
                    // The children part is requested only when the table renders rows as soon as
                    // data is ready; otherwise this falls through and returns null.
                    if (treeTable.renderRowsOnDataReady()) {
                        actionContext.setPart("children", new Object[]{node});
                        return path;
                    }
                } else {
                    // The polling interval is raised to at least 2, then to at least the service
                    // minimum, and multiplied by 1000. For example, tracker 1 and minimum 5 give
                    // max(5, max(1, 2)) = 5, sent as {"interval":5000}.
                    int trackerInterval = tracker.getPollingInterval();
                    trackerInterval = Math.max(trackerInterval, 2);
                    long interval = Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), trackerInterval) * 1000L;
                    actionContext.addHeader("X-JSON", "{\"interval\":" + Long.toString(interval) + "}");
                }
            }
            // Returns null when the node is not found, while children are still loading, or when
            // no render was requested.
            return null;
        }
    }

    @RenderPart(value= "children")
    @Override
    public void renderChildren(@NotNull FragmentContext fragmentContext, @NotNull Object parentNode) throws IOException {
        // The timestamp is set before the lock, as in the expand and collapse handlers.
        TimestampProvider timestampProvider = treeTable.getTimestampProvider();
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        synchronized (treeTable.getTableState()) {
            super.renderChildren(fragmentContext, parentNode);
        }
    }

    @RenderPart(value= "tooltip")
    @Override
    public void renderTooltip(@NotNull FragmentContext fragmentContext) throws IOException {
        synchronized (treeTable.getTableState()) {
            super.renderTooltip(fragmentContext);
        }
    }

    @Override
    public void renderNode(@NotNull RenderContext renderContext, @NotNull Object node, @Nullable Set<String> loadingNodeIds) throws IOException {
        TreeTableModel model = getModel();
        // An invisible node produces no row, and none of its descendants are drawn.
        if (model.isVisible(renderContext, node)) {
            TreeForTreeTableState treeSupport = getTreeState();
            // A row index of -1 means the node has no row; it is skipped together with its
            // children.
            int rowIndex = treeSupport.getRowFromNode(node, renderContext);

            if (rowIndex != -1) {
                treeTable.renderRow(renderContext, rowIndex);
                // Expansion is looked up by the node's unique id, and children are drawn right
                // after their parent's row.
                if (treeSupport.isExpanded(model.getUniqueId(node))) {
                    renderChildren(node, renderContext, loadingNodeIds);
                }
            }
        }
    }

    @Override
    public String getSelectedNodeId(ComponentContext componentContext) {
        String selectedNodeId = getTreeState().getTreeSelectedModel().getSelectedNodeId(componentContext);
        if (selectedNodeId != null) {
            TreeTableExtendedModel em = treeTable.getTableState().getTreeTableModel();
            // Under a filterable model, the selected id is mapped back to the original model's id.
            if (em instanceof FilterableTreeTableModel) {
                selectedNodeId = ((FilterableTreeTableModel) em).getOriginalNodeId(selectedNodeId);
            }
        }
        return selectedNodeId;
    }

    @Nullable
    @Override
    public Set<String> getSelectedNodeIds(ComponentContext componentContext) {
        Set<String> selectedNodeIds = getTreeState().getTreeSelectedModel().getSelectedNodeIds(componentContext);
        if (selectedNodeIds != null) {
            // The LinkedHashSet keeps the selection's iteration order. If two filtered ids map to
            // the same original id, they collapse into one entry. A null selection set is returned
            // as null.
            Set<String> result = new LinkedHashSet<String>();
            TreeTableExtendedModel em = treeTable.getTableState().getTreeTableModel();
            for (String nodeId : selectedNodeIds) {
                if (em instanceof FilterableTreeTableModel) {
                    nodeId = ((FilterableTreeTableModel)em).getOriginalNodeId(nodeId);
                }
                result.add(nodeId);
            }
            return result;
        }

        return null;
    }

    @Override
    protected void renderPDIndicatorNode(@NotNull Object parentNode, int remaining, @NotNull RenderContext renderContext) throws IOException {

        // The row of the "more nodes" indicator is found by asking the state for the row of a new
        // PDIndicatorNode that wraps the parent.
        PDIndicatorNode pdIndicatorNode = new PDIndicatorNode(parentNode);
        int rowIndex = getTreeState().getRowFromNode(pdIndicatorNode, renderContext);
        treeTable.renderPDIndicatorRow(parentNode, remaining, renderContext, rowIndex);
    }

    @Override
    protected void renderLoadingNode(@NotNull Object parentNode, @NotNull RenderContext renderContext, @Nullable Set<String> loadingNodeIds) throws IOException {
        // Same lookup as for the indicator row, using a LoadingNode that wraps the parent.
        LoadingNode loadingNode = new LoadingNode(parentNode);
        int rowIndex = getTreeState().getRowFromNode(loadingNode, renderContext);
        treeTable.renderLoadingNode(parentNode, renderContext, rowIndex);
    }

    @Override
    protected void renderChildrenFragment(@NotNull FragmentContext fragmentContext, @NotNull Object parentNode, @Nullable Set<String> loadingNodeIds) throws IOException {
        Writer out = fragmentContext.getOut();
        // The rows produced by the table are wrapped in a table element. The loading-cell timer is
        // registered only after the table is closed.
        out.append("<table>");
        super.renderChildrenFragment(fragmentContext, parentNode, loadingNodeIds);
        out.append("</table>");
        treeTable.registerLoadingCellTimer(fragmentContext);
    }


}
