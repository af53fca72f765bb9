/*
 * Shows a list of data objects as an expandable table, where NodeDescriptor objects keyed by node
 * type decide each node's cell views, editors, drag and drop rules, selectability and sort keys. A
 * node type with no descriptor of its own uses the nearest supertype that has one. Property writes
 * and client actions take the simple table's data-access lock and record pending work in the
 * treeChanges set and the inherited changes set. processChanges later applies that work: it
 * rebuilds the root node and the path-to-node registry first, then scrolls to a requested path and
 * applies a requested selection, but only once no sort is pending. The widget implements the
 * TreeTableModel callbacks and hands itself to the SimpleTreeTable it creates. It reports user
 * activity by emitting nodeClicked, nodeSelected, nodeMoved, dropped and cellValueChanged events.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.views.atomic.Label;
import com.raldaro.forge.ui.views.atomic.table.BaseLeafColumn;
import com.raldaro.forge.ui.views.atomic.table.GridWidget;
import com.raldaro.forge.ui.views.atomic.table.TableSupport;
import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeNode;
import com.raldaro.forge.ui.views.atomic.table.treetable.SimpleTreeTable;
import com.raldaro.forge.ui.views.atomic.table.treetable.SingleTreeSelectionModel;
import com.raldaro.forge.ui.views.atomic.table.treetable.TreeTableExtendedModel;
import com.raldaro.forge.ui.views.atomic.table.treetable.TreeTableModel;
import com.raldaro.forge.ui.views.atomic.table.treetable.TreeTableSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTable extends GridWidget<SimpleTreeTable> implements TreeTableModel {
    private static final Log LOG = LogFactory.getLog(TreeTable.class);
    /**
     * Type of the Label views that show info-node rows in the first column, looked up once by name
     * in the registry.
     */
    private static final Type LABEL = (Type) NameRegistry.getObject("forge.ui.core.Label");

    /**
     * Keyed by the node object type each descriptor serves. The whole map is replaced when the
     * 'nodeDescriptors' property is written.
     */
    Map<Type, NodeDescriptor> nodeDescriptors = new LinkedHashMap<Type, NodeDescriptor>();
    /**
     * Maps a node's path to its tree node. It is emptied each time the root is recreated and
     * filled through registerNode, with the root under the empty path; getNode and refreshCells
     * resolve paths here.
     */
    private Map<List<?>, Object> allNodes = new HashMap<List<?>, Object>();
    private DataList<?> dataRoot = DataListUtils.emptyTuple();
    /**
     * Pending tree work, consumed by processChanges. The constructor adds reCreateRoot so that the
     * first pass builds rootNode.
     */
    private final EnumSet<TreeChanges> treeChanges = EnumSet.noneOf(TreeChanges.class);
    /**
     * Lazily computed from the descriptors. Null means not yet computed; writing 'nodeDescriptors'
     * resets both flags to null.
     */
    private Boolean hasSingleLevel;
    private Boolean droppable;

    private enum TreeChanges {
        reCreateRoot, changeSelection, showNodePath
    }

    /**
     * Per-cell editability keyed by node path and column index. Only data nodes are cached;
     * clearCachedValues empties the map.
     */
    private Map<Pair<List<?>, Integer>, Boolean> cellEditable = new HashMap<Pair<List<?>, Integer>, Boolean>();
    /**
     * NULL_VALUE marks that no request is pending, so it stays distinct from a real null: a
     * selectedPath of null is still applied and clears the selection.
     */
    private Object tmpSelectionPath = NULL_VALUE;
    private Object tmpVisiblePath = NULL_VALUE;
    private RootWidgetTreeNode rootNode;
    private DataList<?> currentCellEditorNodePath;
    /**
     * Set to false only while a user's row click updates the selection, so that handleEvent
     * neither scrolls nor expands parents for a row the user can already see.
     */
    private boolean makeSelectionVisible = true;
    /**
     * Drop rule for positions at the top level. setImpl evaluates a constant closure once into
     * rootAllowDropStatic; any other closure is kept here and invoked on each drag.
     */
    private Function rootAllowDropClosure;
    private Boolean rootAllowDropStatic;

    public TreeTable(@NotNull Type type, @NotNull String id, @NotNull Container container) {
        super(type, id, container);
        // Ensures the first processChanges creates a root node, even from the empty default data.
        treeChanges.add(TreeChanges.reCreateRoot);
    }

    @Override
    protected void createSimpleTable() {
        simpleTable = new SimpleTreeTable(this, this);
    }

    @ActionHandler
    public void toggle(@NotNull Map<String, ?> args) {
        // The visible rows shift after an expand or collapse, so the widget is marked dirty and
        // the cell children are rebuilt while the lock is still held.
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            simpleTable.toggle(args);
            ActionQueue.invalidate(this);
            createChildren();
        } finally {
            lock.unlock();
        }
    }

    @ActionHandler
    public void allowDrop(@NotNull Map<String, ?> args) {
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            // The index is echoed back in the answer map, so the client can match each answer to
            // the row it asked about.
            int dropViewIndex = ((Number) args.get("dropViewIndex")).intValue();
            boolean canDrop = false;
            if (dragSource != null) {
                Type srcType = TypeUtils.getType(dragSource);
                // A drag source can be dropped only if its type resolves to a descriptor, directly
                // or through a supertype. Any other source gets a false answer.
                if ((srcType != StandardType.UNKNOWN) && (getNodeDescriptor(srcType) != null)) {
                    TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
                    Object dropNode = treeModel.getNodeFromRow(dropViewIndex);
                    Object parentObject = null;
                    DataList<?> dropTreePath = null;
                    if (dropNode != null) {
                        dropTreePath = treeModel.getTreePath(dropNode);
                        // A top-level row, whose path has one element, or no row at all falls to
                        // the root rule; deeper rows are decided by the descriptor of the hovered
                        // row's parent, which receives the drop.
                        if (dropTreePath.size() > 1) {
                            // Example: hovering a row at path [a, b, c] gives the path [a, b] and
                            // the parent object b, whose descriptor then decides.
                            dropTreePath = dropTreePath.subList(0, dropTreePath.size() - 1);
                            parentObject = dropTreePath.get(dropTreePath.size() - 1);
                        }
                    }
                    if (parentObject == null) {
                        // Root element
                        if (rootAllowDropStatic != null) {
                            canDrop = rootAllowDropStatic;
                        } else if (rootAllowDropClosure == null) {
                            // A missing closure is cached as a static false, so later requests
                            // skip straight to the first branch.
                            rootAllowDropStatic = false;
                            canDrop = rootAllowDropStatic;
                        } else {
                            try {
                                // Invoked with the drag source. A non-Boolean result or a failed
                                // invocation leaves canDrop false.
                                Object tmp = rootAllowDropClosure.invoke(dragSource);
                                if (tmp instanceof Boolean) {
                                    canDrop = (Boolean) tmp;
                                }
                            } catch (InvocationException e) {
                                LOG.error("Failed to evaluate 'rootAllowDropClosure'", e);
                            }
                        }
                    } else {
                        Type tmpType = TypeUtils.getType(parentObject);
                        NodeDescriptor dType = getNodeDescriptor(tmpType);
                        assert dType != null;
                        // Here dropTreePath is the parent's own path, which the descriptor
                        // receives together with the drag source.
                        canDrop = dType.allowDrop(dragSource, dropTreePath);
                    }
                }
            }
            // Each request appends one map holding the answer and its row index to the inherited
            // list. The list is created on first use, and the table then renders the drop answers.
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("allowDrop", canDrop);
            info.put("dropViewIndex", dropViewIndex);
            if (allowDropInfos == null) {
                allowDropInfos = new ArrayList<Map<String, Object>>();
            }
            allowDropInfos.add(info);
            ActionQueue.invalidate(this);
            simpleTable.renderAllowDrop();
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected Object getObjectForDragIndex() {
        // Turns the inherited dragViewIndex into the data object of that row. Root rows and info
        // rows give null.
        TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
        Object dragNode = treeModel.getNodeFromRow(dragViewIndex);
        if (dragNode instanceof DataWidgetTreeNode) {
            return ((DataWidgetTreeNode) dragNode).getObject();
        }
        return null;
    }

    @ActionHandler
    public void dropped(@NotNull Map<String, ?> args) {
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
            DataList<?> dragTreePath = null;
            // -1 means the drag did not start on a row of this table. In that case dragTreePath
            // stays null and the drop is reported as 'dropped' with the external source rather
            // than as 'nodeMoved'.
            if (dragViewIndex != -1) {
                Object node = treeModel.getNodeFromRow(dragViewIndex);
                assert node != null;
                dragTreePath = treeModel.getTreePath(node);
            }
            int dropViewIndex = ((Number) args.get("dropViewIndex")).intValue();
            Object dropNode = treeModel.getNodeFromRow(dropViewIndex);
            DataList<?> dropTreePath;
            int dropPosition;
            // A drop past the last row appends under the root. With 3 top-level nodes, for
            // example, the parent path is empty and the position is 3.
            if (dropNode == null) {
                dropTreePath = DataListUtils.emptyTuple();
                dropPosition = treeModel.getChildren(rootNode).size();
            } else {
                // A drop on a row targets that row's parent at the row's own index. A row at path
                // [a, b] that is a's second child gives parent path [a] and position 1.
                dropTreePath = treeModel.getTreePath(dropNode);
                dropTreePath = dropTreePath.subList(0, dropTreePath.size() - 1);
                Object parentDropNode = treeModel.getParentNode(dropNode);
                assert parentDropNode != null;
                List<?> dropChildren = treeModel.getChildren(parentDropNode);
                dropPosition = dropChildren.indexOf(dropNode);
            }
            if (dragTreePath != null) {
                // is a move
                emitEvent("nodeMoved", dragTreePath, dropTreePath, Integer.valueOf(dropPosition));
            } else {
                emitEvent("dropped", dragSource, dropTreePath, Integer.valueOf(dropPosition));
            }
            // Rows are invalidated after the event, so the listener can change the data before the
            // rows are redrawn.
            invalidateRows();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isNodeDraggable(@NotNull Object node) {
        // Only data nodes can be dragged. Their descriptor decides from the object and its full
        // tree path.
        if (node instanceof DataWidgetTreeNode) {
            TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
            DataList<?> treePath = treeModel.getTreePath(node);
            Object dObj = ((DataWidgetTreeNode) node).getObject();
            Type tmpType = ((DataWidgetTreeNode) node).getType();
            NodeDescriptor dType = getNodeDescriptor(tmpType);
            assert dType != null;
            return dType.isDraggable(dObj, treePath);
        }
        return false;
    }

    @Override
    public boolean isDroppable() {
        // True when any descriptor may accept drops. It is computed once per set of descriptors;
        // with no descriptors it is false.
        if (droppable == null) {
            droppable = false;
            for (NodeDescriptor dataType : nodeDescriptors.values()) {
                if (dataType.mayBeDroppable()) {
                    droppable = true;
                    break;
                }
            }
        }
        return droppable;
    }

    @Override
    @Nullable
    protected View createCellView(int rowIndex, int colIndex, String key) {
        TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
        Object node = treeModel.getNodeFromRow(rowIndex);
        assert node != null;
        // Data rows defer to their descriptor and pass the column id and index. Info rows get a
        // Label only in column 0, with the node's data map as its content. All other cells,
        // including the root row, get no view.
        if (node instanceof DataWidgetTreeNode) {
            DataWidgetTreeNode dataNode = (DataWidgetTreeNode) node;
            Type tmpType = dataNode.getType();
            NodeDescriptor dType = getNodeDescriptor(tmpType);
            assert dType != null;
            BaseLeafColumn leafColumn = (BaseLeafColumn) simpleTable.getTableSupport().getTableColumns()
                    .get(colIndex);
            DataList<?> treePath = treeModel.getTreePath(node);
            return dType.getNodeView(this, dataNode.getObject(), treePath, key, leafColumn.getId(), colIndex);
        } else if ((node instanceof InfoNode) && (colIndex == 0)) {
            Map<String, Object> data = ((InfoNode) node).getData();
            assert data != null;
            View view = new Label(LABEL, key, this);
            //noinspection unchecked
            view.set("content", data);
            return view;
        } else
            return null;
    }

    @Override
    @Nullable
    protected String createKey(int rowIndex, int colIndex) {
        TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
        Object node = treeModel.getNodeFromRow(rowIndex);
        assert node != null;
        if (node instanceof SimpleTreeNode)
            return createKey((SimpleTreeNode) node, colIndex);
        else
            return null;
    }

    @NotNull
    private static String createKey(@NotNull SimpleTreeNode node, int colIndex) {
        // Keys look like '<uniqueId>,<colIndex>', so node id n7 in column 2 gives 'n7,2'.
        // getCellView builds the same format to find views in currentChildren.
        return node.getUniqueId() + "," + colIndex;
    }

    @Override
    public void processChanges() {
        // The field is final, but it is still null while the superclass constructor runs, because
        // field initializers execute after super(). In that window this method returns early.
        if (treeChanges == null)
            return;

        preProcessChanges();

        // The order matters here. Cached views, the editability cache and the model's row and sort
        // mappings are cleared before a fresh registry and root are built from dataRoot. The root
        // is then registered under the empty path and expanded, so its children become the
        // top-level rows.
        if (treeChanges.remove(TreeChanges.reCreateRoot)) {
            clearCachedValues();
            //noinspection unchecked
            simpleTable.getTableSupport().getTreeModel().resetNodeRowMapping();
            simpleTable.getTableSupport().getTreeModel().resetSortedChildren();
            allNodes = new HashMap<List<?>, Object>();
            rootNode = new RootWidgetTreeNode(this, dataRoot);
            registerNode(Collections.emptyList(), rootNode);
            simpleTable.renderRowsInfo();
            TreeTableSupport tableSupport = simpleTable.getTableSupport();
            tableSupport.expandNode(Collections.emptyList());
        }

        // While a sort is pending, the showNodePath and changeSelection flags stay in treeChanges.
        // They then target rows in their sorted positions on a later pass.
        if (!changes.contains(GridWidget.Changes.sortData)) {
            // process the changes that should come after sorting
            if (treeChanges.remove(TreeChanges.showNodePath) && (tmpVisiblePath != NULL_VALUE)) {
                //noinspection unchecked
                if (simpleTable.getTableSupport().expandParents((List<?>) tmpVisiblePath)) {
                    simpleTable.renderRowsInfo();
                    // Expanding the parents added rows, so the cell children must be recreated.
                    changes.add(GridWidget.Changes.createChildren);
                }
                //noinspection unchecked
                if (simpleTable.reviseFirstVisibleRow((List<?>) tmpVisiblePath)) {
                    simpleTable.renderRowsInfo();
                    simpleTable.renderRenderFirstVisibleRowInfo();
                    changes.add(GridWidget.Changes.createChildren);
                }
                // The request is cleared whether or not anything was expanded or scrolled.
                tmpVisiblePath = NULL_VALUE;
            }
            // remove runs before the other tests. When single selection is disabled, the request
            // is therefore consumed, while tmpSelectionPath keeps its value.
            if (treeChanges.remove(TreeChanges.changeSelection) && (tmpSelectionPath != NULL_VALUE) &&
                    simpleTable.isSingleSelectionEnabled()) {
                simpleTable.getSingleSelectionModel().set("selectedPath", tmpSelectionPath);
                tmpSelectionPath = NULL_VALUE;
            }
        }
        postProcessChanges();
    }

    @Override
    public void suspend() {
        super.suspend();
        // Sort work in progress is cancelled and the cached cell views and flags are discarded, so
        // a resumed widget rebuilds them.
        simpleTable.getTableSupport().getTreeModel().cancelSortingActions();
        clearCachedValues();
    }

    public void scrollToNode(List<?> nodePath) {
        // A null path only marks the widget dirty. Otherwise the path is stored and shown on the
        // next processChanges, after any pending sort.
        ActionQueue.invalidate(this);
        if (nodePath != null) {
            tmpVisiblePath = nodePath;
            treeChanges.add(TreeChanges.showNodePath);
            addGroupedChange();
        }
    }

    public void refreshCells(@Nullable DataList<?> nodePath, @Nullable String columnId) {
        SimpleTreeNode node = null;
        if (nodePath != null) {
            //noinspection unchecked
            node = (SimpleTreeNode) getNode(nodePath);
        }
        // With no path, or a path that is not in the registry, every cell is rebuilt. With a
        // column id only that single cell is rebuilt; otherwise every column of the node's row is
        // rebuilt.
        if (node == null) {
            clearAllCells();
            createChildren();
        } else {
            TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
            int rowIndex = treeModel.getRowFromNode(node);
            if (columnId != null) {
                // The column's own index, not its display position, gives the cell key.
                int colIndex = ((BaseLeafColumn) simpleTable.getTableSupport().getColumnElement(columnId)).getIndex();
                String key = createKey(node, colIndex);
                clearCell(key);
                createCellChild(rowIndex, colIndex);
            } else {
                int columnCount = getColumns().size();
                for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                    String viewKey = createKey(node, colIndex);
                    clearCell(viewKey);
                    createCellChild(rowIndex, colIndex);
                }
            }
        }
    }

    @Override
    protected void setupCurrentCellEditor(int row, int colIndex) {
        BaseLeafColumn leafColumn = getColumns().get(colIndex);
        // The column id and node path are saved so that a later 'valueChanged' event can be
        // reported as cellValueChanged against the right cell. The row is expected to hold a data
        // node for the cast below.
        currentCellEditorColumnId = leafColumn.getId();
        TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
        Object node = treeModel.getNodeFromRow(row);
        assert node != null;
        currentCellEditorNodePath = treeModel.getTreePath(node);
        DataWidgetTreeNode dataNode = (DataWidgetTreeNode) node;
        Type tmpType = dataNode.getType();
        NodeDescriptor dType = getNodeDescriptor(tmpType);
        assert dType != null;
        currentCellEditor = dType.getNodeViewEditor(this, dataNode.getObject(), currentCellEditorNodePath,
                leafColumn.getId(), colIndex);
    }

    @Override
    public boolean isCellEditable(@NotNull Object node, int colIndex) {
        BaseLeafColumn leafColumn = getColumns().get(colIndex);
        List<?> nodePath = simpleTable.getTableSupport().getTreeModel().getTreePath(node);
        Pair<List<?>, Integer> key = new Pair<List<?>, Integer>(nodePath, colIndex);
        Boolean editable = cellEditable.get(key);
        // A miss is computed from the descriptor and cached only for data nodes. Other nodes
        // answer false each time without being cached.
        if (editable == null) {
            if (node instanceof DataWidgetTreeNode) {
                DataWidgetTreeNode dataNode = (DataWidgetTreeNode) node;
                Type tmpType = dataNode.getType();
                NodeDescriptor dType = getNodeDescriptor(tmpType);
                assert dType != null;
                editable = dType.isCellEditable(this, dataNode.getObject(), leafColumn.getId(), colIndex);
                cellEditable.put(key, editable);
            } else {
                editable = false;
            }
        }
        return editable;
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        // The selection model belongs to the simple table and is returned directly rather than
        // through a stored property.
        if ("singleSelectionModel".equals(propertyName))
            return simpleTable.getSingleSelectionModel();
        else
            return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        // Properties can be written before the simple table exists, so it is created on demand.
        // Any running sort is stopped before the lock is taken.
        if (simpleTable == null)
            createSimpleTable();
        simpleTable.stopSortProcess();
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            if ("selectedPath".equals(propertyName)) {
                // The selection is only recorded here. processChanges applies it once the rows are
                // built and sorted.
                tmpSelectionPath = value;
                treeChanges.add(TreeChanges.changeSelection);
            } else if ("rootAllowDropClosure".equals(propertyName)) {
                // Both cached forms are reset first, so a new value never mixes with the old rule.
                rootAllowDropClosure = null;
                rootAllowDropStatic = null;
                Function tmp = (Function) value;
                if ((tmp != null) && TableSupport.isConstant((TypedObject) tmp)) {
                    try {
                        rootAllowDropStatic = (Boolean) tmp.invoke();
                    } catch (InvocationException e) {
                        LOG.error("Failed to evaluate 'rootAllowDropClosure'", e);
                    }
                } else {
                    rootAllowDropClosure = (Function) value;
                }
                // The columns info is rendered again after the drop rule changes.
                simpleTable.renderColumnsInfo();
            } else if ("columnsStructure".equals(propertyName)) {
                //noinspection unchecked
                List<Structure> tmp = (List<Structure>) value;
                setColumns(tmp);
            } else {
                TreeTableExtendedModel model = simpleTable.getTableSupport().getTreeModel();
                // The remaining properties change data, selection mode or descriptors, so queued
                // sort actions are cancelled first.
                model.cancelSortingActions();
                if ("root".equals(propertyName))
                    //noinspection unchecked
                    setData(value != null ? (List<?>) value : Collections.emptyList(), !simpleTable.isExternalSorting());
                else if ("singleSelectionEnabled".equals(propertyName)) {
                    // Only Boolean.TRUE enables single selection; null or any other value disables
                    // it.
                    boolean enabled = value == Boolean.TRUE;
                    simpleTable.setSingleSelection(enabled);
                    simpleTable.renderRowsInfo();
                } else if ("nodeDescriptors".equals(propertyName)) {
                    hasSingleLevel = null;
                    droppable = null;
                    nodeDescriptors = new HashMap<Type, NodeDescriptor>();
                    //noinspection unchecked
                    List<Writable> list = value != null ? (List<Writable>) value : Collections.emptyList();
                    for (Writable dType : list) {
                        // The node type served is the first type argument of the descriptor
                        // object's own type. A later descriptor for the same type replaces an
                        // earlier one.
                        Type t = dType.getType().getTypeArguments().get(0).getType();
                        nodeDescriptors.put(t, new NodeDescriptor(t, dType));
                    }
                    treeChanges.add(TreeChanges.reCreateRoot);
                } else
                    super.setImpl(property, propertyName, value);
            }
        } finally {
            // A grouped change is registered even when a branch throws, and always before the lock
            // is released.
            addGroupedChange();
            lock.unlock();
        }
    }

    @Nullable
    protected NodeDescriptor getNodeDescriptor(@NotNull Type aType) {
        Type tmpType = aType;
        do {
            if (nodeDescriptors.containsKey(tmpType))
                return nodeDescriptors.get(tmpType);
            tmpType = tmpType.getSuperType();
        } while (tmpType != null);
        return null;
    }

    @Override
    public void setData(@NotNull List<?> data, boolean sortData) {
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            // Marks the root for rebuilding, so the next processChanges recreates every node from
            // this list.
            dataRoot = DataListUtils.shallowClone(StandardType.OBJECT_LIST, data);
            treeChanges.add(TreeChanges.reCreateRoot);

            ActionQueue.invalidate(this);
            // -1 forces the row count to be recomputed after the rebuild.
            simpleTable.setCachedRowCount(-1);
            // Any selection request still pending is applied again to the rebuilt rows.
            treeChanges.add(TreeChanges.changeSelection);
            if (sortData) {
                int sortColumn = simpleTable.getTableSupport().getSortColumn();
                if (sortColumn != -1) {
                    // A sort is queued only if a sort column is set and at least one descriptor
                    // supplies sort keys for that column.
                    if (!getSortKeys(sortColumn).isEmpty())
                        changes.add(GridWidget.Changes.sortData);
                }
            }
            changes.add(GridWidget.Changes.createChildren);
        } finally {
            lock.unlock();
        }
    }

    @Override
    @NotNull
    public DataList<?> getData() {
        return dataRoot;
    }

    @Override
    @ActionHandler
    public void selectItem(@NotNull Map<String, ?> args) {
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            // nodeClicked is emitted before the selection changes. A deselect, or a row without a
            // node, clears the selection with a null path.
            fireRowClicked(args);
            int rowIndex = ((Number) args.get("rowIndex")).intValue();
            boolean selected = (Boolean) args.get("selected");
            List<?> nodePath = null;
            if (selected) {
                Object node = simpleTable.getTableSupport().getTreeModel().getNodeFromRow(rowIndex);
                if (node != null)
                    nodePath = simpleTable.getTableSupport().getTreeModel().getTreePath(node);
            }
            SingleTreeSelectionModel singleSelectionModel = simpleTable.getSingleSelectionModel();
            // The flag is restored right after the set, so selections made by code still scroll
            // and expand.
            makeSelectionVisible = false; // do not make scroll selection to front
            singleSelectionModel.set("selectedPath", nodePath);
            makeSelectionVisible = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void toggleCheckedItem(@NotNull Map<String, ?> args) {
        // tree table does not support this
    }

    @Override
    public void rowClicked(@NotNull Map<String, ?> args) {
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            fireRowClicked(args);
        } finally {
            lock.unlock();
        }
    }

    private void fireRowClicked(@NotNull Map<String, ?> args) {
        int rowIndex = ((Number) args.get("rowIndex")).intValue();
        TreeTableExtendedModel treeModel = simpleTable.getTableSupport().getTreeModel();
        Object node = treeModel.getNodeFromRow(rowIndex);
        if (node != null) {
            DataList<?> nodePath = treeModel.getTreePath(node);
            // The root has an empty path, so clicking it emits nothing. The event carries the
            // path's last element as the clicked object.
            if (!nodePath.isEmpty()) {
                Object lastNode = nodePath.get(nodePath.size() - 1);
                emitEvent("nodeClicked", lastNode, nodePath);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @NotNull
    protected Map<String, Object> getViewData() {
        return super.getViewData();
    }

    protected void registerNode(@NotNull List<?> nodePath, @NotNull SimpleTreeNode node) {
        // A second registration under an equal path replaces the first.
        allNodes.put(nodePath, node);
    }

    private void clearCachedValues() {
        clearAllCells();
        cellEditable.clear();
        // Only widget tree nodes hold cached values of their own; other nodes are skipped.
        for (Object node : allNodes.values()) {
            if (node instanceof WidgetTreeNode)
                ((WidgetTreeNode) node).clearCachedValues();
        }
    }

    @Override
    @NotNull
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("TreeTable");
    }

    //*************************************************************************
    // Implements TreeTableModel
    //*************************************************************************

    @Override
    @Nullable
    public View getCellView(@NotNull Object node, int column) {
        String nodeId = ((SimpleTreeNode) node).getUniqueId();
        String key = nodeId + "," + column;
        // Null means the cell view has not been created yet.
        return currentChildren.get(key);
    }

    @Override
    @NotNull
    public List<? extends SimpleTreeNode> getChildren(@NotNull Object node) {
        if (node instanceof WidgetTreeNode)
            return ((WidgetTreeNode) node).getChildren();
        else
            return Collections.emptyList();
    }

    @Override
    @NotNull
    public List<?> getChildrenInSameThread(@NotNull Object node) {
        if (node instanceof WidgetTreeNode)
            return ((WidgetTreeNode) node).getChildrenInSameThread();
        return Collections.emptyList();
    }

    @Override
    @NotNull
    public Object getObject(@NotNull Object node) {
        // The root answers the string "root" and info nodes answer their postfix, so each kind of
        // node yields a non-null object.
        if (node instanceof DataWidgetTreeNode) {
            return ((DataWidgetTreeNode) node).getObject();
        } else if (node instanceof RootWidgetTreeNode) {
            return "root";
        } else if (node instanceof InfoNode) {
            return ((InfoNode) node).getPostfix();
        } else {
            assert false;
            return null;
        }
    }

    @Override
    @Nullable
    public Object getNode(@NotNull List<?> nodePath) {
        return allNodes.get(nodePath);
    }

    @Override
    public Object getParentNode(@NotNull Object node) {
        return ((SimpleTreeNode) node).getParent();
    }

    @Override
    public boolean hasChildren(@NotNull Object node) {
        if (node instanceof WidgetTreeNode)
            return ((WidgetTreeNode) node).hasChildren();
        else
            return false;
    }

    @Override
    public boolean hasSingleLevel() {
        // True unless some descriptor may have children. An empty descriptor map therefore counts
        // as single-level.
        if (hasSingleLevel == null) {
            hasSingleLevel = true;
            for (NodeDescriptor dataType : nodeDescriptors.values()) {
                if (dataType.mayHaveChildren()) {
                    hasSingleLevel = false;
                    break;
                }
            }
        }
        return hasSingleLevel;
    }

    @Override
    public boolean areChildrenReady(@NotNull Object node) {
        // Nodes that are not widget nodes have no children to load, so they report ready.
        if (node instanceof WidgetTreeNode)
            return ((WidgetTreeNode) node).areChildrenReady();
        else
            return true;
    }

    @Override
    public boolean isSelectable(@NotNull Object node) {
        if (node instanceof DataWidgetTreeNode) {
            Object dObj = ((DataWidgetTreeNode) node).getObject();
            Type tmpType = ((DataWidgetTreeNode) node).getType();
            NodeDescriptor dType = getNodeDescriptor(tmpType);
            assert dType != null;
            return dType.isSelectable(dObj);
        }
        return false;
    }

    @Override
    public boolean isCheckable(@NotNull Object node) {
        if (node instanceof DataWidgetTreeNode) {
            Object dObj = ((DataWidgetTreeNode) node).getObject();
            Type tmpType = ((DataWidgetTreeNode) node).getType();
            NodeDescriptor dType = getNodeDescriptor(tmpType);
            assert dType != null;
            return dType.isCheckable(dObj);
        }
        return false;
    }

    @Override
    @NotNull
    public RootWidgetTreeNode getRoot() {
        return rootNode;
    }

    @Override
    public boolean isSortable(int col) {
        // A column can be sorted as soon as any descriptor supplies sort keys for its id.
        BaseLeafColumn leafColumn = (BaseLeafColumn) simpleTable.getTableSupport().getTableColumns().get(col);
        String columnId = leafColumn.getId();
        for (NodeDescriptor dataType : nodeDescriptors.values()) {
            if (!dataType.getSortKeys(columnId, col).isEmpty())
                return true;
        }
        return false;
    }

    @Override
    @NotNull
    public Map<Type, List<Writable>> getSortKeys(int col) {
        BaseLeafColumn leafColumn = (BaseLeafColumn) simpleTable.getTableSupport().getTableColumns().get(col);
        String columnId = leafColumn.getId();
        Map<Type, List<Writable>> map = new HashMap<Type, List<Writable>>();
        for (NodeDescriptor dataType : nodeDescriptors.values()) {
            List<Writable> sortKeys = dataType.getSortKeys(columnId, col);
            if (!sortKeys.isEmpty()) {
                Type aType = dataType.getType();
                map.put(aType, sortKeys);
            }
        }
        return map;
    }

    @Override
    public void handleEvent(@NotNull String eventName, Object... arguments) {
        // arguments[0] is the new selected path and arguments[1] the property name. The selection
        // is scrolled into view and rendered before the name check, and any name other than
        // selectedPath throws.
        if ("propertyChanged".equals(eventName)) {
            if (makeSelectionVisible) {
                ActionQueue.invalidate(this);
                simpleTable.makeSelectionVisible();
            }
            simpleTable.renderSelection();

            Object changedPropertyName = arguments[1];
            if (!"selectedPath".equals(changedPropertyName))
                throw new IllegalStateException("unknown property: " + changedPropertyName);
            DataList<?> selectedPath = (DataList<?>) arguments[0];
            Object selectionNode = null;
            if ((selectedPath != null) && !selectedPath.isEmpty()) {
                // Expanding parents changes the number of rows, so the cached count is reset to -1
                // and the rows info is rendered again.
                if (makeSelectionVisible && simpleTable.getTableSupport().expandParents(selectedPath)) {
                    simpleTable.setCachedRowCount(-1);
                    simpleTable.renderRowsInfo();
                }
                selectionNode = selectedPath.get(selectedPath.size() - 1);
            }
            // For a null or empty path the event carries a null node.
            emitEvent("nodeSelected", selectionNode, selectedPath);
        } else if ("valueChanged".equals(eventName)) {
            Object value = arguments[0];
            // The value is reported against the cell recorded by setupCurrentCellEditor.
            emitEvent("cellValueChanged", currentCellEditorNodePath, currentCellEditorColumnId, value);
        } else
            super.handleEvent(eventName, arguments);
    }
}
