package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.ColumnMaxModel;
import com.raldaro.wcf.portal.components.table.ConfigColumnComponent;
import com.raldaro.wcf.portal.components.table.ConfigColumnDataComponent;
import com.raldaro.wcf.portal.components.table.DefaultHeaderRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableHeaderRenderer;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.ScrollBarState;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.components.tree.TreeState;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table showing a tree of data. The tree is collapsible and expandable using an icon for a
 * specific (tree) column in the table.
 */
public class TreeTable extends LargeDataTable {
    /** Logging object for this class. */
    private static final Log LOG = LogFactory.getLog(TreeTable.class);

    /**
     * Postfix used to create a node id for a temporary node used when loading child nodes in an
     * ajax call.
     */
    static final String TMP_LOADING_NODE = "_tmpLoadingNode";

    /**
     * Postfix used to create a node id for a temporary node used to indicate that there are more
     * child nodes than the rendered ones.
     */
    static final String PD_INDICATOR_NODE = "_pdIndicator";

    /** Process action to switch the view mode of the table. */
    private static final String SWITCH_VIEW_MODE_ACTION = "SWITCH_VIEW_MODE_ACTION";

    /** Process action to create a new node a child of current node. */
    private static final String ADD_ACTION = "ADD_ACTION";

    /** Process action to delete the current node. */
    private static final String DELETE_ACTION = "DELETE_ACTION";

    /** Process action to move the current node one position down in the list of nodes. */
    private static final String MOVE_DOWN_ACTION = "MOVE_DOWN_ACTION";

    /** Process action to move the current node one position up in the list of nodes. */
    private static final String MOVE_UP_ACTION = "MOVE_UP_ACTION";

    /**
     * Render part of a (large) TreeTable created upon changing the view mode (between flat list and
     * tree) for the table.
     */
    public static final String SWITCH_VIEW_MODE_FRAGMENT = "SWITCH_VIEW_MODE_FRAGMENT";

    /**
     * Cell renderer for the tree column of rows indicating that there are more child nodes.
     */
    private TreeColumnPDCellRenderer treeColumnPDCellRenderer;

    /** The tree shown using the table in tree view mode. */
    private TreeForTreeTable tree;

    /**
     * Default cell renderer for the column rendering node data (values and expand icons etc.).
     */
    private TreeColumnCellRenderer treeColumnCellRenderer;

    /**
     * Column header renderer renders the column header for the tree column.
     */
    protected TableHeaderRenderer treeColumnHeaderCellRenderer;

    /**
     * TreeTable.renderRow is call for each column in a tree row. "Trick" to avoid fetching the node
     * for row every time.
     */
    private Object currentNode;

    /**
     * Creates a tree table.
     * @param parentPath reference path to the TreeTable itself
     * @param id id of the TreeTable
     * @param model data for the TreeTable
     */
    public TreeTable(String parentPath, String id, @NotNull TreeTableModel model) {
        super(parentPath, id, createTableState(model));
        // The tree table does not use the custom scroll bar. renderScriptSelection emits selection
        // script only when the custom scroll bar is off.
        getTableState().getScrollBarState().setUseCustomScrollBar(false);
        tree = new TreeForTreeTable(path, id, getTableState().getTreeState(), this);

        initRenderers();
    }

    /**
     * Create a {@link TreeTableState} holding the specified <code>model</code> inside the computed
     * {@link TreeForTreeTableState}.
     * @param model data for the table
     * @return a new table state using the <code>model</code>
     */
    private static TreeTableState createTableState(TreeTableModel model) {
        // The two states refer to each other. The tree state receives the table state together
        // with the model, and the tree state then serves as the table state's row model. The table
        // state must exist before setModel is called.
        final TreeForTreeTableState treeState = new TreeForTreeTableState();
        TreeTableState aTableState = new TreeTableState(treeState);

        treeState.setModel(model, aTableState);
        aTableState.setModel(treeState);

        return aTableState;
    }

    /**
     * Creates a tree table.
     * @param parentPath reference path to the TreeTable itself
     * @param id id of the TreeTable
     * @param model data for the TreeTable
     * @param generateWindowJSVariable whether to generate a window JavaScript variable for the table
     */
    public TreeTable(String parentPath, @NotNull String id, TreeTableModel model,
            boolean generateWindowJSVariable) {
        this(parentPath, id, model);
        this.generateWindowJSVariable = generateWindowJSVariable;
    }

    /**
     * Creates a tree table.
     * @param parentPath reference path to the TreeTable itself
     * @param id id of the TreeTable
     * @param tableState state of the table
     */
    public TreeTable(String parentPath, String id, TreeTableState tableState) {
        super(parentPath, id, tableState);
        getTableState().getScrollBarState().setUseCustomScrollBar(false);
        tree = new TreeForTreeTable(path, id, tableState.getTreeState(), this);

        initRenderers();
    }

    /**
     * Initializes the cell renderers for this table.
     */
    private void initRenderers() {
        treeColumnCellRenderer = new TreeColumnCellRenderer(this);
        treeColumnPDCellRenderer = new TreeColumnPDCellRenderer(this);
        treeColumnHeaderCellRenderer = new DefaultHeaderRenderer(this);
    }

    /** {@inheritDoc} */
    @Override
    public TreeTableState getTableState() {
        return (TreeTableState) super.getTableState();
    }

    /** {@inheritDoc} */
    @Override
    protected void setupColumnMaxes(@NotNull ComponentContext componentContext, int columnIndex,
            @Nullable DataRenderer dataRenderer,
            @NotNull RenderConfig config) throws TableRenderConfigException {
        final TreeTableModel model = getTableState().getOriginalTreeTableModel();

        // Column maxima are set only when the original model implements ColumnMaxModel. Otherwise
        // the config is left unchanged.
        if (model instanceof ColumnMaxModel) {
            config.relativeMaxValue(((ColumnMaxModel) model).getColumnMax(columnIndex,
                    componentContext));
            config.relativeMaxTotal(((ColumnMaxModel) model).getColumnMaxTotal(columnIndex,
                    componentContext));
        }
    }

    /**
     * Select column can not exist for TreeTable.
     */
    @Override
    protected boolean isSelectorColumnExist(@NotNull ComponentContext componentContext) {
        // Selection is shown through tree node checkboxes, so the table's own selector column is
        // never added.
        return false;
    }

    /**
     * If node with passed id found sets it to selected node id in tree, if not tree collapsed.
     * Returns current selected node id, else <code>null</code>
     * @param selectedNodeId selected node id
     * @param componentContext context used to compute if the node is expanded or not
     * @return if node with selected node id found return it's id, null else
     */
    public String setSelectedNode(@NotNull String selectedNodeId,
            ComponentContext componentContext) {
        // The requested id is stored as selected even when no node has it. All nodes are collapsed
        // first, so only the path to the selected node, or the fallback node, stays expanded.
        tree.setSelectedNodeId(selectedNodeId);
        tree.getTreeState().collapseAll();

        final TreeTableModel model = tree.getModel();
        final Object selectedNode = model.getNode(selectedNodeId);
        if (selectedNode != null) {
            tree.getTreeState().expandParents(selectedNode);
            return selectedNodeId;
        } else {
            expandFirstNodeWithChildren(componentContext);
            return null;
        }
    }

    /**
     * Expand the first node of root that has a child.
     * @param componentContext context for which to expand the first node that has a child
     */
    public void expandFirstNodeWithChildren(@NotNull ComponentContext componentContext) {
        TreeTableModel model = getTableState().getOriginalTreeTableModel();
        Object root = model.getRoot();

        assert root != null;

        // The loop stops at the first root child with visible children. If no root child has any,
        // nothing is expanded.
        List<?> rootKids = model.getChildren(root, componentContext);
        for (Object child : rootKids) {
            if (model.hasVisibleChildren(child, componentContext)) {
                getTree().getTreeState().expandParents(child);
                return;
            }
        }
    }

    /**
     * Renders the array with selected node id and value of the selection model.
     * @param renderContext context to render array in
     * @throws IOException if error occurs during rendering
     */
    private void renderScriptSelectedNodes(@NotNull RenderContext renderContext) throws IOException {
        Writer scriptOut = renderContext.getScriptOut();
        TreeSelectionModel selectionModel = tree.getTreeState().getTreeSelectedModel();
        Set<String> selectedNodeIds = selectionModel.getSelectedNodeIds(renderContext);

        // This emits a JavaScript object keyed by node id, for example { 'a': true , 'b': true }.
        // A null or empty set gives {}.
        scriptOut.append("{");
        if (selectedNodeIds != null) {
            boolean firstIndex = true;
            for (String selectedNodeId : selectedNodeIds) {
                if (!firstIndex) {
                    scriptOut.append(",");
                }

                scriptOut.append(" '").append(StringEscapeUtils.escapeJavaScript(selectedNodeId));
                scriptOut.append("': true ");
                firstIndex = false;
            }
        }
        scriptOut.append("}");
    }

    /** {@inheritDoc} */
    @Override
    public void renderScriptOptions(@NotNull RenderContext renderContext) throws IOException {
        super.renderScriptOptions(renderContext);

        Writer scriptOut = renderContext.getScriptOut();

        // Delay for loading children, at least 2 seconds.
        int intreval = Math.max(PERFORMANCE_SERVICE.getMinimumInformationRefreshInterval(), 2);
        scriptOut.append(", loadingChildrenInterval: ");
        scriptOut.append(String.valueOf(intreval * 1000L));

        scriptOut.append(", subBranchAutoSelection: '");
        final String subBranchAutoSelection = getTableState().getTreeState().getTreeSelectedModel()
                .getSubBranchAutoSelection().name();
        scriptOut.append(subBranchAutoSelection).append("'");

        scriptOut.append(", autoSelectOffsetDepth: ");
        final int autoSelectOffsetDepth = getTableState().getTreeState().getTreeSelectedModel()
                .getAutoSelectOffsetDepth();
        scriptOut.append(String.valueOf(autoSelectOffsetDepth));
    }

    /** {@inheritDoc} */
    @Override
    protected void renderScriptSelection(@NotNull RenderContext renderContext) throws IOException {
        // The selection is passed by node id, not by row.
        if (!getScrollBarState().isUseCustomScrollBar()) {
            Writer scriptOut = renderContext.getScriptOut();

            scriptOut.append("TreeTable.setSelectedNodeIds('").append(getId()).append("', ");
            renderScriptSelectedNodes(renderContext);
            scriptOut.append(");\n ");
        }
    }

    /**
     * Toggles the view mode of the table between tree and flat list.
     * @param actionContext context of action
     * @return path of this component
     */
    @ProcessAction(SWITCH_VIEW_MODE_ACTION)
    public String processSwitchViewMode(@NotNull ActionContext actionContext) {
        String path;

        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            TreeTableState treeTableState = getTableState();
            TreeForTreeTableState treeState = tree.getTreeState();

            // The mode is toggled before the check, so the test sees the new mode. Sorting happens
            // only when entering TABLE mode.
            treeState.toggleViewMode();
            if (treeState.getViewMode() == ViewMode.TABLE) {
                /** If switching to List mode we need to sort the data. */
                treeTableState.sort(actionContext);
            }

            // This part makes the client call back for SWITCH_VIEW_MODE_FRAGMENT, which
            // renderSwitchMode answers.
            actionContext.setPart(SWITCH_VIEW_MODE_FRAGMENT, new Object[]{});

            // reference path to parent
            path = this.path;
        }

        return path;
    }

    /** {@inheritDoc} */
    @Override
    @ProcessAction(value = "selectItem")
    public String processSelectItem(@NotNull ActionContext actionContext) {
        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            TreeForTreeTableState treeState = tree.getTreeState();
            boolean selected = Boolean.parseBoolean(actionContext.getParameter("selected"));

            String selectedNodeId = actionContext.getParameter("nodeId");
            // "item" is accepted when "nodeId" is absent; one of the two must be present.
            if (selectedNodeId == null) {
                selectedNodeId = actionContext.getParameter("item");
            }
            assert selectedNodeId != null;

            TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
            // This is single selection: any earlier selection is dropped before the one node is
            // set. When selected is false the selection stays empty and the node is only recorded
            // as unchecked.
            selectionModel.clearSelection();

            if (selected) {
                selectionModel.setSelectedNodeId(selectedNodeId);
                selectionModel.addRecentlyCheckedNodeId(selectedNodeId, true);
            } else {
                selectionModel.clearSelection();
                selectionModel.addRecentlyCheckedNodeId(selectedNodeId, false);
            }

            // The node is looked up after the selection change. An id with no matching node still
            // changes the selection but expands nothing.
            Object selectedNode = treeState.getModel().getNode(selectedNodeId);
            if (selectedNode != null) {
                /**
                 * Make sure the path to the selected node is expanded, no harm if it is already
                 * expanded.
                 */
                treeState.expandParents(selectedNode);
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    @RenderPart(value = "GET_SELECTED_ITEM_LABEL")
    public void renderSelectedItemLabel(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            String nodeId = getTree().getSelectedNodeId(fragmentContext);
            if (nodeId != null) {
                Object node = getTableState().getTreeTableModel().getNode(nodeId);
                assert node != null;
                String label = getTableState().getTreeTableModel().getDropDownLabel(
                        fragmentContext, node);

                StringBuilder sb = new StringBuilder(64);
                sb.append("{\"itemId\": \"").append(StringEscapeUtils.escapeJava(nodeId))
                        .append("\", \"label\": \"")
                        .append(StringEscapeUtils.escapeJava(label)).append("\"}");
                fragmentContext.addHeader("X-JSON", sb.toString());
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    @ProcessAction(value = "TOGGLE_SELECT_ITEM")
    @Nullable
    public String processToggleSelectItem(@NotNull ActionContext actionContext) {
        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            TreeForTreeTableState treeState = tree.getTreeState();

            String selectedNodeId = actionContext.getParameter("nodeId");
            assert selectedNodeId != null;

            // The toggled node becomes the anchor that a later shift-click range in addRange
            // starts from.
            treeState.setLastSelectedNodeId(selectedNodeId);

            boolean selected = Boolean.parseBoolean(actionContext.getParameter("selected"));

            TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
            if (selected) {
                selectionModel.addSelectedNodeId(selectedNodeId);
                selectionModel.addRecentlyCheckedNodeId(selectedNodeId, true);
                // With sub-branch auto selection enabled, toggling a node also selects or
                // unselects the nodes below it.
                if (selectionModel.getSubBranchAutoSelection()
                        != TreeSelectionModel.SubBranchAutoSelection.disabled) {
                    selectionModel.setSelectedSubBranch(selectedNodeId, actionContext);
                }
            } else {
                selectionModel.removeSelectedNodeId(selectedNodeId);
                selectionModel.addRecentlyCheckedNodeId(selectedNodeId, false);
                if (selectionModel.getSubBranchAutoSelection()
                        != TreeSelectionModel.SubBranchAutoSelection.disabled) {
                    selectionModel.removeSelectedSubBranch(selectedNodeId, actionContext);
                }
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    @ProcessAction(value = "SET_SINGLE_RANGE")
    @Nullable
    public String processSetSingleRange(@NotNull ActionContext actionContext) {
        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final TreeForTreeTableState treeState = tree.getTreeState();

            final TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();
            // Clearing first makes the range replace the selection instead of extending it.
            selectionModel.clearSelection();

            addRange(actionContext, true);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    @ProcessAction(value = "UPDATE_RANGE")
    @Nullable
    public String processAddRange(@NotNull ActionContext actionContext) {
        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            // Null lets addRange follow the anchor's current selected state.
            addRange(actionContext, null);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    @ProcessAction(value = "SELECT_ALL")
    public String processSelectAll(@NotNull ActionContext actionContext) {
        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            getTableState().selectAll(actionContext);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    @ProcessAction(value = "UN_SELECT_ALL")
    public String processUnselectAll(ActionContext actionContext) {
        stopProcess();

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            getTableState().getTreeState().getTreeSelectedModel().clearSelection();
        }

        return null;
    }

    /**
     * Triggered by an ajax call from the client side when selecting a range
     * using the shift key (or unselecting a range using the shift-ctrl keys).
     * @param actionContext context of the call
     * @param lastSelectedItemSelected whether to select the range; if <code>null</code> the
     *                                 selection state of the last selected node is used
     */
    private void addRange(@NotNull ActionContext actionContext, Boolean lastSelectedItemSelected) {
        TreeForTreeTableState treeState = tree.getTreeState();
        TreeSelectionModel selectionModel = treeState.getTreeSelectedModel();

        final TreeTableModel model = tree.getModel();

        String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;

        Object node = model.getNode(nodeId);
        assert node != null;

        // getRowFromNode returns a model row, and the range is walked in view order. Both ends are
        // therefore converted to view indices, and each step is converted back with
        // getModelRowIndex before looking up the node.
        int rowIndex = treeState.getRowFromNode(node, actionContext);
        // -1 if node not visible
        rowIndex = rowIndex != -1 ? getViewRowIndex(rowIndex) : 0;

        // With no anchor node, or an anchor no longer in the model, the range starts at view row
        // 0. The clicked row then selects everything from the top down to itself.
        int lastIndex = 0;

        boolean addSelection = true;
        final String lastNodeId = treeState.getLastSelectedNodeId();
        if (lastNodeId != null) {
            Object lastNode = model.getNode(lastNodeId);
            if (lastNode != null) {
                lastIndex = treeState.getRowFromNode(lastNode, actionContext);
                // -1 if node not visible
                lastIndex = lastIndex != -1 ? getViewRowIndex(lastIndex) : 0;

                // A null flag means the range copies the anchor's current state. If the anchor is
                // selected the range is added; if not, it is removed. SET_SINGLE_RANGE passes true
                // so the range is always added.
                if (lastSelectedItemSelected == null) {
                    addSelection = selectionModel.isSelectedNodeId(lastNodeId, actionContext);
                } else {
                    addSelection = lastSelectedItemSelected.booleanValue();
                }
            }
        }

        // Both ends are inclusive. For example, an anchor at view row 3 and a click on view row 7
        // touch rows 3, 4, 5, 6 and 7, whichever of the two was clicked first.
        if (lastIndex <= rowIndex) {
            /** checked down */
            for (int i = lastIndex; i <= rowIndex; i++) {
                int modelRowIndex = getModelRowIndex(i);
                Object tmpNode = treeState.getNodeFromRow(modelRowIndex, actionContext);
                assert tmpNode != null;
                String tmpNodeId = model.getUniqueId(tmpNode);
                if (addSelection) {
                    // Only selectable nodes are added, but removal below applies to every node in
                    // the range. Each change is also recorded as recently checked, with its new
                    // state.
                    if (model.isSelectable(tmpNode, actionContext)) {
                        selectionModel.addSelectedNodeId(tmpNodeId);
                        selectionModel.addRecentlyCheckedNodeId(tmpNodeId, true);
                    }
                } else {
                    selectionModel.removeSelectedNodeId(tmpNodeId);
                    selectionModel.addRecentlyCheckedNodeId(tmpNodeId, false);
                }
            }
        } else {
            /** checked "up" */
            for (int i = rowIndex; i <= lastIndex; i++) {
                int modelRowIndex = getModelRowIndex(i);
                Object tmpNode = treeState.getNodeFromRow(modelRowIndex, actionContext);
                assert tmpNode != null;
                String tmpNodeId = model.getUniqueId(tmpNode);
                if (addSelection) {
                    if (model.isSelectable(tmpNode, actionContext)) {
                        selectionModel.addSelectedNodeId(tmpNodeId);
                        selectionModel.addRecentlyCheckedNodeId(tmpNodeId, true);
                    }
                } else {
                    selectionModel.removeSelectedNodeId(tmpNodeId);
                    selectionModel.addRecentlyCheckedNodeId(tmpNodeId, false);
                }
            }
        }

        // The X-JSON header carries the clicked id, the anchor id (only when one exists), the
        // direction and the applied state. For example:
        // {"rowItem":"a","lastSelectedItem":"b","endIndexBigger":true,"lastSelectedItemSelected":true}.
        StringBuilder sb = new StringBuilder(64);
        sb.append("{\"rowItem\":\"").append(StringEscapeUtils.escapeJava(nodeId)).append("\"");

        if (lastNodeId != null) {
            sb.append(", \"lastSelectedItem\":\"").append(StringEscapeUtils.escapeJava(lastNodeId)).
                    append("\"");
        }

        // client need to know if it's checked down or up
        boolean endIndexBigger = rowIndex > lastIndex;
        sb.append(", \"endIndexBigger\":").append(endIndexBigger);

        sb.append(", \"lastSelectedItemSelected\":").append(addSelection).append("}");

        actionContext.addHeader("X-JSON", sb.toString());
    }

    /**
     * Add a node using the current model under the parent of the node referred to by
     * <code>nodeId</code>.
     * @param actionContext context for the add request
     * @return the path returned back to the client after rendering the action response once the
     *         node has been added
     */
    @ProcessAction(value = ADD_ACTION)
    public String processAdd(@NotNull ActionContext actionContext) {
        String path;

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final TreeTableState treeTableState = getTableState();
            final TreeTableModel tableModel = treeTableState.getTreeTableModel();
            final TreeForTreeTableState treeState = tree.getTreeState();

            String nodeId = actionContext.getParameter("nodeId");
            Object node = null;
            if (nodeId != null) {
                node = tableModel.getNode(nodeId);
            }

            if (node != null) {
                // Index size - 2 is the element before the last in the path, so the node must have
                // a parent in its path.
                List<?> nodePath = tableModel.getNodePath(node);
                if (nodePath != null && nodePath.size() > 1) {
                    // get the parent of the selected node
                    final Object parentNode = nodePath.get(nodePath.size() - 2);
                    String parentId = tableModel.getUniqueId(parentNode);

                    // The new node is created under the parent of nodeId, so it becomes a sibling
                    // of the node the request names. Its parents are then expanded so it is
                    // visible.
                    final Object newNode = tableModel.addNode(parentId, actionContext);
                    if (newNode == null) {
                        LOG.warn("Error creating a child for parent: " + parentId + " of the tree: "
                                + id);
                    } else {
                        treeState.expandParents(newNode);
                    }
                }
            } else {
                LOG.warn("Error adding a node with id: " + nodeId + " of the tree: " + id);
            }

            // Sorting is unmapped whether or not the add succeeded.
            treeTableState.unMapSorting();

            actionContext.setPart("rows", new Object[]{});

            // reference path to parent
            path = this.path;
        }

        return path;
    }

    /**
     * Delete the node specified by the 'nodeId' context parameter.
     * @param actionContext context of the delete request
     * @return the path to this structure
     */
    @ProcessAction(value = DELETE_ACTION)
    public String processDelete(@NotNull ActionContext actionContext) {
        String path;

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final TreeTableState treeTableState = getTableState();
            final TreeTableModel tableModel = treeTableState.getTreeTableModel();

            String nodeId = actionContext.getParameter("nodeId");
            boolean deletedNode = false;
            if (nodeId != null) {
                deletedNode = tableModel.deleteNode(nodeId, actionContext);
            }

            // The node-to-row mapping is reset only after the model reports a change. A failed
            // delete leaves it as it was and only logs.
            if (deletedNode) {
                getTableState().getTreeTableModel().resetNodeRowMapping();
            } else {
                LOG.warn("Error deleting a node with id: " + nodeId + " of the tree: " + id);
            }

            actionContext.setPart("rows", new Object[]{});

            // reference path to parent
            path = this.path;
        }

        return path;
    }

    /**
     * Move the node specified by the 'nodeId' context parameter one step up to an earlier position
     * in the list of child nodes.
     * @param actionContext context of the 'move' request
     * @return the path to this structure
     */
    @ProcessAction(value = MOVE_UP_ACTION)
    public String processMoveUp(@NotNull ActionContext actionContext) {
        String path;

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final TreeTableState treeTableState = getTableState();
            final TreeTableModel tableModel = treeTableState.getTreeTableModel();

            String nodeId = actionContext.getParameter("nodeId");
            boolean raisedNode = false;

            if (nodeId != null) {
                Object node = tableModel.getNode(nodeId);
                if (node != null) {
                    raisedNode = tableModel.raiseNode(node);
                } else {
                    LOG.warn("node not found, id=" + nodeId);
                }
            }

            // The row mapping is reset only when the node actually moved.
            if (raisedNode) {
                getTableState().getTreeTableModel().resetNodeRowMapping();
            } else {
                LOG.warn("Error raising a node with id: " + nodeId + " of the tree: " + id);
            }

            actionContext.setPart("rows", new Object[]{});

            // reference path to parent
            path = this.path;
        }

        return path;
    }

    /**
     * Move the node specified by the 'nodeId' context parameter one step down to a later position
     * in the list of child nodes.
     * @param actionContext context of the 'move' request
     * @return the path to this structure
     */
    @ProcessAction(value = MOVE_DOWN_ACTION)
    public String processMoveDown(@NotNull ActionContext actionContext) {
        String path;

        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final TreeTableState treeTableState = getTableState();
            final TreeTableModel tableModel = treeTableState.getTreeTableModel();

            String nodeId = actionContext.getParameter("nodeId");
            boolean loweredNode = false;

            if (nodeId != null) {
                Object node = tableModel.getNode(nodeId);
                if (node != null) {
                    loweredNode = tableModel.lowerNode(node);
                } else {
                    LOG.warn("node not found, id=" + nodeId);
                }
            }

            // The row mapping is reset only when the node actually moved.
            if (loweredNode) {
                getTableState().getTreeTableModel().resetNodeRowMapping();
            } else {
                LOG.warn("Error lower a node with id: " + nodeId + " of the tree: " + id);
            }

            actionContext.setPart("rows", new Object[]{});

            // reference path to parent
            path = this.path;
        }

        return path;
    }

    /** {@inheritDoc} */
    protected String actionProcessorNotFound(@NotNull ActionContext actionContext,
            @NotNull String action)
            throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            // Actions this table has no handler for are passed to the embedded tree, under the
            // same lock.
            return tree.processAction(actionContext, action);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // Requests addressed to the tree's id are routed to the embedded tree rather than to the
        // table's own components.
        if (componentId.equals(tree.getId())) {
            return tree;
        }

        return super.getComponent(componentId);
    }

    /** {@inheritDoc} */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // The timer-start script is written after the rows. The addLoadingNode calls made while
        // rows render therefore come before startLoadingNodeTimers in the script output.
        synchronized (tableState) {
            super.render(renderContext);

            startLoadingNodes(renderContext);
        }
    }

    /**
     * Renders the script starting the timers that load child nodes not yet loaded.
     * @param renderContext context for rendering
     * @throws IOException if output of the update to renderContext failed
     */
    private void startLoadingNodes(@NotNull RenderContext renderContext) throws IOException {
        StringBuilder builder = new StringBuilder(64);

        builder.append("Component.invoke('").append(getTableSupport().getLayoutId());
        builder.append("','startLoadingNodeTimers', ['");
        builder.append(StringEscapeUtils.escapeJavaScript(getId())).append("']);\n");

        // The same script goes to the smart update cache and to the script output, so it runs on
        // both full and incremental updates.
        getSmartUpdateCache(renderContext).append(builder.toString());
        renderContext.getScriptOut().append(builder.toString());
    }

    public final TreeForTreeTable getTree() {
        return tree;
    }

    /** {@inheritDoc} */
    @NotNull
    protected String getJCObjectName() {
        return "TreeTable";
    }

    /**
     * {@inheritDoc}
     * <p/>
     * TreeTable overrides this to render the selected node ids of the tree.
     */
    protected void renderSelectionScriptItems(@NotNull RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();
        final TreeSelectionModel selectionModel = tree.getTreeState().getTreeSelectedModel();

        /**
         * Only render the selected node ids when there is a selection.
         */
        if (selectionModel.isSelectionExist(renderContext)) {
            scriptOut.append("selectedNodeIds: ");
            renderScriptSelectedNodes(renderContext);
            scriptOut.append(", ");
        }
    }

    /** {@inheritDoc} */
    protected void addTableClasses(@NotNull Set<String> classes) {
        super.addTableClasses(classes);
        classes.add("tree");
    }

    /** {@inheritDoc} */
    protected void resetDynamicSelection(@NotNull RenderContext renderContext) throws IOException {
        // The dontResetSelection parameter suppresses clearing the client's dynamic selection.
        if (renderContext.getParameter("dontResetSelection") == null) {
            final String tmp = "TreeTable.resetDynamicSelection('" + getId() + "');\n";
            getSmartUpdateCache(renderContext).append(tmp);
            renderContext.getScriptOut().append(tmp);
        }
    }

    /** {@inheritDoc} */
    protected void addBodyCellStyleClasses(@NotNull ComponentContext componentContext,
            @NotNull Set<String> classes,
            @NotNull StringBuilder styles, int row, int column) throws IOException {
        super.addBodyCellStyleClasses(componentContext, classes, styles, row, column);
        if (column == 0) {
            classes.add("treeColumn");
        }
    }

    /** {@inheritDoc} */
    protected boolean isSelected(@NotNull ComponentContext componentContext, final int row) {
        final TreeSelectionModel selectionModel = getTree().getTreeState().getTreeSelectedModel();
        final Object node = getCurrentNode(componentContext, row);

        return selectionModel.isSelectedNodeId(getTableState().getTreeTableModel().getUniqueId(
                node), componentContext);
    }

    /**
     * Get the current node for TreeTable.renderRow method.
     * @param componentContext the component context
     * @param row index of the row
     * @return the currently rendered node, an exception is thrown if not found
     */
    @NotNull
    public Object getCurrentNode(@NotNull ComponentContext componentContext, final int row) {
        // The node is cached across calls because renderRow, isSelected, renderRowAttributes,
        // addDynamicSelection and addTableRowClassesAndStyles each ask for it while one row
        // renders. While a node is cached, the row argument is ignored, so every rendered row must
        // end through endRow or the next row gets the previous row's node. The field is assigned
        // before the null check, so after the exception it is still null and the next call looks
        // the row up again.
        if (currentNode == null) {
            Object nodeFromRow = getTree().getTreeState().getNodeFromRow(row, componentContext);
            currentNode = nodeFromRow;
            if (nodeFromRow == null) {
                throw new IllegalStateException("Could not find a node for row with index: " + row);
            }
            /*
             * Keep the node as long as the current row is being rendered, it is reset in endRow.
             */
            return currentNode;
        } else {
            return currentNode;
        }
    }

    /** {@inheritDoc} */
    public void renderRow(@NotNull RenderContext renderContext, int row) throws IOException {
        Object node = getCurrentNode(renderContext, row);

        // Three kinds of rows exist. An indicator row stands for children not yet shown. A
        // placeholder row stands in while the parent's children are still loading. Other rows use
        // the normal table rendering, including nodes without a parent.
        if (node instanceof PDIndicatorNode) {
            PDIndicatorNode pdNode = (PDIndicatorNode) node;
            Object parentNode = pdNode.getParentNode();
            TreeState.ProgressiveDisclosureState pdState = getTableState().getTreeState().getPDState(
                    parentNode, renderContext);
            renderPDIndicatorRow(parentNode, pdState.getRemaining(), renderContext, row);
        } else {
            final TreeTableExtendedModel treeModel = getTableState().getTreeTableModel();
            Object parentNode = treeModel.getParentNode(node);
            if (parentNode != null) {
                // A child whose parent's children are not ready is replaced by a loading row for
                // the parent.
                boolean kidsReady = treeModel.areChildrenReady(parentNode, renderContext);
                if (kidsReady) {
                    super.renderRow(renderContext, row);
                } else {
                    renderLoadingNode(parentNode, renderContext, row);
                }
            } else {
                super.renderRow(renderContext, row);
            }
        }
    }

    /** {@inheritDoc} */
    protected void addDynamicSelection(@NotNull RenderContext renderContext, int row)
            throws IOException {
        // A call is emitted only for selected rows. Unselected rows add nothing.
        final boolean selected = isSelected(renderContext, row);
        if (selected) {
            final Object node = getCurrentNode(renderContext, row);
            final String nodeId = getTableState().getTreeTableModel().getUniqueId(node);
            final String tmp = "TreeTable.addDynamicSelection('" + getId() + "','" +
                    StringEscapeUtils.escapeJavaScript(nodeId) + "');\n";
            getSmartUpdateCache(renderContext).append(tmp);
            renderContext.getScriptOut().append(tmp);
        }
    }

    /** {@inheritDoc} */
    protected void renderRowAttributes(@NotNull RenderContext renderContext, final int row)
            throws IOException {
        final Object node = getCurrentNode(renderContext, row);
        final Writer out = renderContext.getOut();
        // The output starts with a closing quote and ends inside the selectable value. The caller
        // must have an attribute value open before this call and must close the last one after it.
        out.append("\" level=\"");
        final int level = getNodeLevel(node);
        out.append(Integer.toString(level));
        final int viewIndex = getViewRowIndex(row);
        out.append("\" view-row-index=\"").append(Integer.toString(viewIndex));
        out.append("\" node-id=\"");
        final TreeTableExtendedModel tableModel = getTableState().getTreeTableModel();
        // The node id written here is what the client uses as the row key in selection calls.
        out.append(tableModel.getUniqueId(node));
        out.append("\" selectable=\"");
        final boolean selectable = tableModel.isSelectable(node, renderContext);
        out.append(String.valueOf(selectable));
    }

    /** {@inheritDoc} */
    @Override
    public boolean allowSelectCheckbox(@NotNull ComponentContext componentContext) {
        // Checkboxes appear only in multi selection mode and only when the table state allows
        // them.
        return getTableState().getTreeState().getTreeSelectedModel().getSelectionMode() == TreeSelectionModel.SelectionMode.multi
                && tableState.isCheckboxVisible();
    }

    /**
     * Render an entry that indicates that there are {@code remaining} more nodes compared to what
     * that has been rendered.
     * @param parentNode parent of the nodes not rendered
     * @param remaining number of nodes not rendered
     * @param renderContext context for rendering
     * @param rowIndex index of the row
     * @throws IOException if output failed
     */
    void renderPDIndicatorRow(@NotNull Object parentNode,
            int remaining,
            @NotNull RenderContext renderContext,
            int rowIndex) throws IOException {
        Writer out = renderContext.getOut();

        renderPDIndicatorRowStart(parentNode, renderContext);

        // Only columns visible for ajax output get a cell. column-index keeps the model index, so
        // indices skip hidden columns.
        int columnCount = tableState.getColumns().size();
        for (int col = 0; col < columnCount; col++) {
            if (tableState.getColumns().get(col).isVisible(OutputType.ajax,
                    renderContext)) {
                Set<String> classes = new HashSet<String>();
                StringBuilder cellStyles = new StringBuilder(64);

                addBodyCellStyleClasses(renderContext, classes, cellStyles, rowIndex, col);

                String classString = StringUtils.join(classes.iterator(), ' ');

                out.append("<td class=\"").append(classString);
                out.append("\" column-index=\"").append(Integer.toString(col));
                out.append("\"");

                // The width style comes from addBodyCellStyleClasses through cellStyles.
                out.append(" style=\"width: ").append(cellStyles).append(";\">");

                StringBuilder styles = new StringBuilder(64);

                String colId = tableState.getColumns().get(col).getId();
                addCellContentStyles(renderContext, styles, classes, rowIndex, colId);

                out.append("<div style=\"").append(styles).append(
                        "\" >");
                renderPDIndicatorCellValue(parentNode, remaining, col, renderContext);
                out.append("</div></td>");
            }
        }

        endRow(out);
    }

    /**
     * Render an entry that indicates that children for parentNode are being loaded. The entry is
     * replaced by the loaded data when it is available.
     * @param parentNode parent of the children being loaded
     * @param renderContext context for rendering
     * @param rowIndex index of the row
     * @throws IOException if output failed
     */
    void renderLoadingNode(@NotNull Object parentNode, @NotNull RenderContext renderContext,
            final int rowIndex)
            throws IOException {
        Writer out = renderContext.getOut();

        final StringBuilder styles = new StringBuilder(64);
        addRowBackgroundColorStyle(styles);
        out.append("<tr class=\"wcf-table-body-row\"  style=\"").append(styles).append("\"");

        // The placeholder sits one level below its parent, and its id is the parent id plus
        // TMP_LOADING_NODE. For example, parent "p" at level 1 gives node-id "p_tmpLoadingNode"
        // and level 2.
        final int level = getNodeLevel(parentNode);
        final String parentNodeId = getTableState().getTreeTableModel().getUniqueId(parentNode);
        out.append(" level=\"");
        out.append(Integer.toString(level + 1));
        out.append("\" node-id=\"");
        out.append(parentNodeId).append(TMP_LOADING_NODE).append("\">");

        int columnCount = tableState.getColumns().size();
        for (int col = 0; col < columnCount; col++) {
            if (tableState.getColumns().get(col).isVisible(OutputType.ajax,
                    renderContext)) {
                out.append("<td column-index=\"").append(Integer.toString(col));
                out.append("\"");
                String width =
                        getTableState().getColumns().get(col).getWidth(renderContext);
                if (StringUtils.isNotEmpty(width)) {
                    out.append(" style=\"width: ").append(width).append(";\" ");
                }
                out.append(">");

                out.append("<div style=\"");
                if (StringUtils.isNotEmpty(width)) {
                    out.append(" width: ").append(width).append("; ");
                }
                out.append("; overflow: hidden; \">");

                // Only the tree column shows the loading icon and text. Other visible cells are
                // empty.
                if (col == 0) {
                    // A new support object is created for each placeholder row. It only reads from
                    // this table.
                    TreeColumnCustomSupport tcSupport = new TreeColumnCustomSupport(this);
                    tcSupport.startTreeColumn(parentNode, renderContext,
                            TreeColumnSupport.ToggleIcon.loading, TMP_LOADING_NODE);

                    String text =
                            Constants.I18N.getString(renderContext.getLocale(), "loading...");
                    out.write("<span class=\"dim\">");
                    out.write(StringEscapeUtils.escapeHtml(text));
                    out.write("</span>");

                    tcSupport.endTreeColumn(parentNode, renderContext);
                }

                out.append("</div></td>");
            }
        }
        endRow(out);

        /**
         * Register the loading indicator so the client loads the nodes it refers to.
         */
        String parentId = getTableState().getTreeTableModel().getUniqueId(parentNode);

        StringBuilder builder = new StringBuilder(64);
        builder.append("Component.invoke('").append(
                getTableSupport().getLayoutId());
        builder.append("','addLoadingNode', ['").append(
                StringEscapeUtils.escapeJavaScript(parentId)).append("']);\n");
        getSmartUpdateCache(renderContext).append(builder.toString());
        renderContext.getScriptOut().append(builder.toString());
    }

    /**
     * Renders the start of a row that indicates that there are more
     * child nodes under <code>parentNode</code> that will be displayed if the expand icon for the
     * <code>parentNode</code> is clicked on.
     * @param parentNode parent of the nodes not rendered
     * @param renderContext context for rendering
     * @throws IOException if output failed
     */
    private void renderPDIndicatorRowStart(@NotNull Object parentNode,
            @NotNull RenderContext renderContext)
            throws IOException {
        Writer out = renderContext.getOut();

        final StringBuilder styles = new StringBuilder(64);
        addRowBackgroundColorStyle(styles);
        // Indicator rows are marked non-selectable so range and click selection on the client skip
        // them.
        out.append(
                "<tr class=\"wcf-table-body-row pdIndicator\" selectable=\"false\" style=\"").append(
                styles).append("\"");

        // The indicator row's id is the parent id plus PD_INDICATOR_NODE, for example
        // "p_pdIndicator".
        final String parentId = getTableState().getTreeTableModel().getUniqueId(parentNode);
        final int parentLevel = getNodeLevel(parentNode);
        out.append(" level=\"");
        // level of result is one higher than level of parent
        out.append(Integer.toString(parentLevel + 1));
        out.append("\" node-id=\"").append(parentId);
        out.append(PD_INDICATOR_NODE).append("\">");
    }

    /**
     * Renders the content of the cell in a row indicating that there
     * are/is more child nodes under <code>parentNode</code> to be displayed if one clicks on the
     * <code>parentNode</code> expand icon.
     * @param parentNode parent of the nodes not rendered
     * @param remaining number of nodes not rendered
     * @param column index of the column
     * @param renderContext context for rendering
     * @throws IOException if output failed
     */
    private void renderPDIndicatorCellValue(@NotNull Object parentNode,
            int remaining,
            int column,
            @NotNull RenderContext renderContext)
            throws IOException {
        // only the tree column has content
        if ((column == 0)) {
            // In flat list mode the indicator row renders no text.
            if (getTree().getTreeState().getViewMode() == ViewMode.TREE) {
                treeColumnPDCellRenderer.render(parentNode, remaining, renderContext);
            }
        }
    }

    /** {@inheritDoc} */
    protected void endRow(@NotNull Writer out) throws IOException {
        super.endRow(out);

        // Clearing here is what limits the cached node to one row. renderLoadingNode and
        // renderPDIndicatorRow also finish through endRow, so placeholder rows clear it too.
        currentNode = null;
    }

    /** {@inheritDoc} */
    protected void addTableRowClassesAndStyles(@NotNull Set<String> classes,
            @NotNull StringBuilder styles,
            int row,
            @NotNull ComponentContext componentContext) {
        super.addTableRowClassesAndStyles(classes, styles, row, componentContext);

        final Object node = getCurrentNode(componentContext, row);
        // Hidden nodes are still written out but styled display: none, so row indices stay aligned
        // with the model.
        if (!getTableState().getTreeTableModel().isVisible(componentContext, node)) {
            styles.append(" style=\"display: none\"");
        }
    }

    /**
     * Render all rows in table as a result of user having collapsed a
     * row that previously showed X more nodes link.
     * @param fragmentContext context for rendering
     * @throws IOException if output failed
     */
    @RenderPart("renderAllRowsFromToggle")
    public void renderAllRowsFromToggle(
            @NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        ScrollBarState scrollBarState = getScrollBarState();
        int rowCount = tableState.getModel().getRowCount(fragmentContext);
        // The first visible row is reset only when every row fits. Otherwise the current scroll
        // position is kept.
        if (scrollBarState.getVisibleRows() >= rowCount) {
            // all rows fit, so start at the first row
            scrollBarState.setFirstVisibleRow(0);
        }

        fragmentContext.addHeader("X-JSON", "{\"rowCount\":" + rowCount + "}");

        renderRowsFragment(fragmentContext);

        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    /**
     * Used by the client side after a view mode toggle to get the HTML for the internal table after
     * switching modes (between flat list and tree).
     * @param fragmentContext context for rendering
     * @throws IOException if output failed
     */
    @RenderPart(value = SWITCH_VIEW_MODE_FRAGMENT)
    public void renderSwitchMode(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }
        // The response is XML: the view mode as an attribute, and the row HTML plus its scripts
        // inside a CDATA section.
        fragmentContext.setContentType("text/xml; charset=UTF-8");

        final Writer out = fragmentContext.getOut();
        final String viewMode = getTree().getTreeState().getViewMode().toString();

        out.append("<rows-fragment viewMode=\"");
        out.append(viewMode).append("\">\n");
        out.append("<html-rows><![CDATA[");
        renderRowsFragment(fragmentContext);

        // Scripts are written inside the CDATA so the client receives them together with the rows.
        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
        out.append("]]></html-rows>\n");
        out.append("</rows-fragment>");
    }

    /**
     * Renders the tooltip
     * @param fragmentContext context of rendering
     * @throws java.io.IOException if output failed
     */
    @Override
    @RenderPart(value = "tooltip")
    public void renderTooltip(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        // A missing or non-numeric columnIndex becomes -1.
        int columnIndex = NumberUtils.toInt(fragmentContext.getParameter("columnIndex"), -1);
        String headerId = fragmentContext.getParameter("headerId");

        try {
            Object tooltip = null;
            final TreeTableExtendedModel tableModel = getTableState().getTreeTableModel();
            // A headerId selects the column header tooltip. Otherwise the tooltip of the node
            // named by nodeId is used. An unknown or missing node gives a null tooltip.
            if (headerId == null) {
                String nodeId = fragmentContext.getParameter("nodeId");
                Object node = null;
                if (nodeId != null) {
                    node = tableModel.getNode(nodeId);
                }

                if (node != null) {
                    tooltip = tableModel.getTooltip(fragmentContext, node, columnIndex);
                }
            } else {
                tooltip =
                        tableModel.getHeaderTooltip(fragmentContext,
                                tableModel.getColumnElement(headerId));
            }

            DataRenderer renderer = null;
            // Only DataPoint tooltips bring their own renderer. Others render with the column's
            // default.
            if (tooltip instanceof DataPoint) {
                renderer = ((DataPoint) tooltip).getRenderer(fragmentContext);
            }

            try {
                RenderConfig renderConfig =
                        createRenderConfig(fragmentContext, columnIndex, renderer);
                renderConfig.renderTooltip(RenderConfig.RenderTooltipRule.onlytooltip);
                renderConfig.noWrapText(false);
                TableUtils.renderHTML(this, fragmentContext.getOut(), fragmentContext, tooltip, -1,
                        renderConfig, false);
            } catch (TableRenderConfigException e) {
                TableUtils.outputErrorRenderer(fragmentContext.getOut(), this, fragmentContext, e,
                        columnIndex, null, false);
            }

        } catch (Exception e) {
            LOG.debug("error rendering tooltip: " + e.toString());
        }
    }

    public TreeColumnCellRenderer getTreeColumnCellRenderer() {
        return treeColumnCellRenderer;
    }

    public void setTreeColumnCellRenderer(TreeColumnCellRenderer treeColumnCellRenderer) {
        this.treeColumnCellRenderer = treeColumnCellRenderer;
    }

    /** {@inheritDoc} */
    @NotNull
    protected TableCellRenderer getCellRenderer(@NotNull ComponentContext componentContext,
            int column,
            int row) {

        // The tree renderer, with expand icons and indentation, is used only for column 0 in tree
        // mode. The flat list uses the normal cell renderer.
        if (column == 0 && getTree().getTreeState().getViewMode() == ViewMode.TREE) {
            return treeColumnCellRenderer;
        } else {
            return super.getCellRenderer(componentContext, column, row);
        }
    }

    /** {@inheritDoc} */
    protected TableHeaderRenderer getColumnHeaderRenderer(String colId) {
        ConfigColumnComponent element = tableState.getColumnComponent(colId);
        // The tree header renderer applies to the data column with index 0, the same column that
        // shows the tree.
        if (element instanceof ConfigColumnDataComponent) {
            int index = ((ConfigColumnDataComponent) element).getIndex();

            if (index == 0) {
                return treeColumnHeaderCellRenderer;
            }
        }

        return super.getColumnHeaderRenderer(colId);
    }

    /**
     * Returns tree level for the specified node.
     * @param node to get tree level for
     * @return nodes tree level
     */
    private int getNodeLevel(Object node) {
        // A null node gives level 0.
        int level = 0;

        if (node != null) {
            final TreeForTreeTableState treeState = tree.getTreeState();

            /**
             * The root of the tree may not be rendered, so take this into account.
             */
            level = treeState.getModel().getLevel(node);
            // When the root is hidden, every level is one less than the model level, so the top
            // visible nodes sit one level higher.
            if (!treeState.isRenderRoot()) {
                --level;
            }
        }

        return level;
    }

    /**
     * Cell renderer for the tree column of rows indicating that a tree node has more children
     * than the rendered ones.
     */
    private static class TreeColumnPDCellRenderer extends TreeColumnCellRenderer {

        public TreeColumnPDCellRenderer(@NotNull TreeTable treeTable) {
            super(treeTable);
            // The custom support replaces the inherited one. The cast in render depends on this.
            this.treeColumnSupport = new TreeColumnCustomSupport(treeTable);
        }

        /**
         * Renders the contents of the tree column cell indicating the remaining child nodes.
         * @param parentNode parent node of the nodes not rendered
         * @param remaining number of nodes not rendered
         * @param renderContext the rendering context
         * @throws IOException if output to renderContext fails
         */
        public void render(@NotNull Object parentNode,
                int remaining,
                @NotNull RenderContext renderContext)
                throws IOException {
            TreeColumnCustomSupport support = (TreeColumnCustomSupport) treeColumnSupport;
            support.startTreeColumn(parentNode, renderContext,
                    TreeColumnSupport.ToggleIcon.more, PD_INDICATOR_NODE);

            Locale locale = renderContext.getLocale();
            Writer out = renderContext.getOut();
            // same styling as tree node names should be used
            out.append("<span class=\"cellContent\">").append(
                    StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "nMore",
                            new Object[]{Integer.valueOf(remaining)})));
            out.append("</span>");

            support.endTreeColumn(parentNode, renderContext);
        }

        /** {@inheritDoc} */
        @Override
        public void render(@NotNull Table table,
                @Nullable Object object,
                @NotNull Appendable out,
                @NotNull RenderContext renderContext,
                int row,
                int column,
                @NotNull RenderConfig renderConfig) throws IOException {
            // Rows of this kind are rendered only through the three-argument render above.
            throw new IllegalStateException(
                    "render(Table, Object, Appendable...) not expected to be called");
        }
    }

    /**
     * Helper methods for rendering a tree cell (or partial tree cell).
     */
    private static class TreeColumnCustomSupport extends TreeColumnSupport {

        /**
         * Creates a new TreeColumnCustomSupport object.
         * @param treeTable TreeTable for which to render the tree column (need access to content
         *                  model)
         */
        public TreeColumnCustomSupport(@NotNull TreeTable treeTable) {
            super(treeTable);
        }

        /**
         * Render the initial part of a cell in a tree column using parentNode as the basis for the
         * rendering. Should be followed by a call to
         * {@link #endTreeColumn(Object, RenderContext)}.
         * @param parentNode node used as the basis for the rendering
         * @param renderContext context to render in
         * @param toogleIcon icon shown as toggle
         * @param idPostfix postfix appended to the parent node id
         * @throws IOException if output to out fails
         */
        public void startTreeColumn(@NotNull Object parentNode,
                @NotNull RenderContext renderContext,
                @NotNull TreeColumnSupport.ToggleIcon toogleIcon,
                @NotNull String idPostfix) throws IOException {
            final TreeTableModel model = getTree().getModel();
            final String parentId = model.getUniqueId(parentNode);

            final int level = model.getLevel(parentNode);
            // startLevels and endLevels both use the parent level plus one. Each startTreeColumn
            // must be followed by endTreeColumn for the same node so the nesting closes.
            startLevels(level + 1, renderContext.getOut());

            startTreeColumnDiv(parentId + idPostfix, toogleIcon,
                    renderContext.getOut(), renderContext);
        }

        /** {@inheritDoc} */
        public void startTreeColumn(@NotNull Appendable out,
                @NotNull ComponentContext componentContext,
                int row) throws IOException {
            // Only the node-based overload is used by this support.
            throw new IllegalStateException(
                    "startTreeColumn(Appendable, ComponentContext, int) not expected to be called");
        }

        /**
         * Render the ending of a partial tree column started by
         * {@link #startTreeColumn(Object, RenderContext, com.raldaro.wcf.portal.components.table.treetable.TreeColumnSupport.ToggleIcon, String)}
         * @param parentNode tree node
         * @param renderContext context to render in
         * @throws IOException if output to out fails
         */
        public void endTreeColumn(@NotNull Object parentNode,
                @NotNull RenderContext renderContext) throws IOException {
            final TreeTableModel model = getTree().getModel();
            final Writer out = renderContext.getOut();
            endTreeColumnDiv(out);

            int level = model.getLevel(parentNode);
            endLevels(level + 1, out);
        }

        /** {@inheritDoc} */
        public void endTreeColumn(@NotNull Appendable out,
                @NotNull ComponentContext componentContext,
                int row) throws IOException {
            // Only the node-based overload is used by this support.
            throw new IllegalStateException(
                    "endTreeColumn(Appendable, ComponentContext, int) not expected to be called");
        }
    }
}
