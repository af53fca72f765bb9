package com.raldaro.forge.ui.views.atomic.table.treetable;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;
import com.raldaro.forge.ui.views.atomic.table.FreeTableAction;
import com.raldaro.forge.ui.views.atomic.table.SortComparator;
import com.raldaro.forge.ui.views.atomic.table.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents access to TreeTableModel with some additional logic. <br/>
 * Shows temporary loading and sorting nodes while children are not ready,
 * sorts children in a background task and caches the mapping between node
 * paths and row numbers.<br/>
 */
public class TreeTableModelPlus implements TreeTableExtendedModel {
    /**
     * Looked up once when the class is loaded and shared by all instances; every background sort
     * action is started through this service.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry
            .getInstance(TaskManagerService.class);

    private TreeTableModel treeModel;
    private TreeTableSupport support;
    private SimpleTreeTable table;

    /**
     * Null means the count has not been computed since the last resetNodeRowMapping; the cached
     * value is returned until then.
     */
    private Integer cachedRowCount;

    // Stores node paths by row number between subsequent calls. The mapping is
    // cleared when node is expanded or collapsed.
    private final SortedKeysBidiMap nodeToRowMapping = new SortedKeysBidiMap();

    /**
     * Remembers the model's answer per node path, so a node reported as not ready keeps showing
     * its loading node until the mapping is reset.
     */
    private final Map<List<?>, Boolean> checkedChildrenReady = new HashMap<List<?>, Boolean>();
    /**
     * Records whether the ascending sorted list existed when a node was first checked. A false
     * entry keeps the sorting node in place until resetNodeRowMapping or resetSortedChildren
     * clears it.
     */
    private Map<List<?>, Boolean> checkedSortReady = new HashMap<List<?>, Boolean>();

    // Key is a parent node path, value is an action that registers
    // sorted values in the cache.
    private Map<List<?>, ChildrenSortingAction> childrenSortingActions = new HashMap<List<?>, ChildrenSortingAction>();
    // Stores children sorted in ascending order
    private final Map<List<?>, List<Object>> sortedChildren = new HashMap<List<?>, List<Object>>();
    // Stores children sorted in descending order
    private final Map<List<?>, List<Object>> reversedSortedChildren = new HashMap<List<?>, List<Object>>();

    /**
     * Creates the wrapper.
     *
     * @param model
     *            - original TreeTableModel
     * @param support
     *            - TreeTableSupport
     */
    public TreeTableModelPlus(@NotNull TreeTableModel model, @NotNull TreeTableSupport support) {
        treeModel = model;
        this.support = support;
    }

    public void init(@NotNull SimpleTreeTable treeTable) {
        table = treeTable;
    }

    @Override
    public void resetNodeRowMapping() {
        nodeToRowMapping.clear();
        checkedChildrenReady.clear();
        checkedSortReady.clear();
        cachedRowCount = null;
    }

    /**
     * Cancels all sorting actions so they do not have to be executed and
     * rendered if sorting is changed again. Also resets the cache for sorted
     * children.
     */
    @Override
    public void resetSortedChildren() {
        checkedSortReady.clear();
        sortedChildren.clear();
        reversedSortedChildren.clear();
        cancelSortingActions();
    }

    @Override
    @NotNull
    public Map<Type, List<Writable>> getSortKeys(int col) {
        return treeModel.getSortKeys(col);
    }

    @Override
    public boolean isSelectable(@NotNull Object node) {
        return treeModel.isSelectable(node);
    }

    @Override
    public boolean isCheckable(@NotNull Object node) {
        return treeModel.isCheckable(node);
    }

    @Override
    public boolean isCellEditable(@NotNull Object node, int column) {
        return treeModel.isCellEditable(node, column);
    }

    @Override
    public boolean isNodeDraggable(@NotNull Object node) {
        return treeModel.isNodeDraggable(node);
    }

    @Override
    @NotNull
    public TreeTableModel getOriginalModel() {
        return treeModel;
    }

    @Override
    public int getRowCount() {
        if (cachedRowCount != null) {
            return cachedRowCount;
        }

        Object root = getRoot();
        // getRowCount(root) counts the root itself. Example: an expanded root with three collapsed
        // children gives 4, so 3 rows are shown; a collapsed root gives 1, so 0 rows.
        int rowCount = getRowCount(root);
        // Root is hidden from the user so we need to reduce row count;
        rowCount--;

        cachedRowCount = rowCount;
        return rowCount;
    }

    /**
     * Cancels all sorting actions so they do not have to be executed and
     * rendered.
     */
    @Override
    public synchronized void cancelSortingActions() {
        // Cancelled actions are then dropped from the map, so a later getSortedChildren call can
        // start a new action for the same parent.
        for (ChildrenSortingAction action : childrenSortingActions.values()) {
            action.cancel();
        }

        childrenSortingActions.clear();
    }

    @Override
    @NotNull
    public Object getObject(@NotNull Object node) {
        // Temporary nodes are represented by their postfix id. This value ends up in tree paths,
        // where getNode turns a trailing marker string back into a loading or sorting node.
        if (node instanceof TmpNode) {
            return ((TmpNode) node).getPostfixId();
        }
        return treeModel.getObject(node);
    }

    /**
     * Provides node for given row number by searching it thru the tree
     * structure.<br/>
     * The search starts from the last cached row and continues row by row,
     * adding the visited nodes to the cache.
     * 
     * @param requestedRow
     *            index of requested row, -1 for none.
     * @return node for given row number or null if row does not exist.
     */
    @Override
    @Nullable
    public Object getNodeFromRow(int requestedRow) {
        if (requestedRow == -1) {
            return null;
        }

        Object root = getRoot();
        Object node = null;

        // Root is hidden from the user so we need to add 1 to row position;
        requestedRow++;
        List<?> treePath = (List<?>) nodeToRowMapping.get(requestedRow);
        if (treePath == null) {
            // Collection may not be fully populated - it can be crawled from
            // trailing edge of cached values. If collection is not empty, take
            // last value.
            MutableInt startIndex;
            Object startNode;
            // Resumes from the highest cached row, so rows already walked are not counted again.
            // An empty mapping starts at the root, recorded as row 0.
            if (!nodeToRowMapping.isEmpty()) {
                startIndex = new MutableInt((Integer) nodeToRowMapping.lastKey());
                List<?> aTreePath = (List<?>) nodeToRowMapping.get(startIndex.intValue());
                startNode = getNode(aTreePath);
            } else {
                startIndex = new MutableInt(0);
                startNode = root;
                nodeToRowMapping.put(startIndex.intValue(), getTreePath(startNode));
            }

            // Cache children of the current parent rather than searching all
            // children of every parent node.
            Object cachedParentNodeId = null;
            List<?> cachedParentChildren = null;
            int cachedIndex = 0;

            // Search for node in collection, adding missing nodeIds to the
            // collection
            while (node == null && startNode != null) {
                node = findNode(startNode, requestedRow, startIndex);
                if (node == null) {
                    Object parentNode = getParentNode(startNode);
                    if (parentNode != null) {
                        List<?> parentNodeId = getTreePath(parentNode);
                        // Siblings are visited in order, so the scan of the parent's children
                        // resumes at cachedIndex instead of restarting at 0. The children are
                        // fetched again only when the parent changes.
                        if (!parentNodeId.equals(cachedParentNodeId)) {
                            cachedParentNodeId = parentNodeId;
                            cachedParentChildren = getAvailableChildren(parentNode);
                            cachedIndex = 0;
                        }

                        MutableInt childIndex = new MutableInt(cachedIndex);
                        Object tmpNode = getNextParentSibling(cachedParentChildren, startNode, childIndex);
                        cachedIndex = childIndex.intValue();
                        if (tmpNode != null) {
                            startNode = tmpNode;
                            startIndex.increment();
                            nodeToRowMapping.put(startIndex.intValue(), getTreePath(startNode));
                        } else {
                            // The grandparent restarts from its own cached row, and its subtree is
                            // searched again from that row. An uncached grandparent is treated as
                            // row 0.
                            startNode = getParentNode(parentNode);
                            if (startNode != null) {
                                List<?> aTreePath = getTreePath(startNode);
                                Integer index = (Integer) nodeToRowMapping.getKey(aTreePath);
                                if (index == null) {
                                    index = 0;
                                }
                                startIndex.setValue(index);
                            }
                        }
                    } else {
                        // There is no parent node, we are done.
                        startNode = null;
                    }
                }
            }
        } else {
            node = getNode(treePath);
        }
        return node;
    }

    /**
     * Results are cached but if the row is not known yet all rows between a
     * known one and the requested one have to be cached.
     * 
     * @param node
     *            node whose row position number is requested. The node must be
     *            a node other than the root node.
     * @return row position of given node or -1 if not found.
     */
    @Override
    public int getRowFromNode(@NotNull Object node) {
        List<?> requestedNodePath = getTreePath(node);
        Object root = getRoot();

        // Try to skip search for parent nodes by checking if node is already in
        // list.
        // If not, try to crawl for it in places where it is most likely being
        // found.
        Object rowKey = nodeToRowMapping.getKey(requestedNodePath);
        MutableInt rowIndex;
        boolean foundNode;
        if (rowKey != null) {
            rowIndex = new MutableInt((Integer) rowKey);
            foundNode = true;
        } else {
            // Find a closest known parent node so the search does not have to
            // start from the root.
            Object knownParentNode = findKnownParentNode(node);

            if (knownParentNode != null) {
                rowIndex = new MutableInt((Integer) nodeToRowMapping.getKey(getTreePath(knownParentNode)));
            } else {
                rowIndex = new MutableInt(0);
                knownParentNode = root;
            }

            // Search for node starting from last row number saved for a known
            // parent node.
            foundNode = findRow(knownParentNode, requestedNodePath, rowIndex);
        }

        // The root itself is stored as row 0, so asking for the root would also return -1.
        if (foundNode) {
            // Root is hidden so we have to reduce it.
            int returnValue = rowIndex.intValue();
            returnValue--;

            return returnValue;
        } else {
            // Node not found
            return -1;
        }
    }

    @Override
    @Nullable
    public View getCellView(@NotNull Object node, int column) {
        return treeModel.getCellView(node, column);
    }

    @Override
    public boolean isSortable(int col) {
        return treeModel.isSortable(col);
    }

    /**
     * Checks if node has children. <br/>
     * TmpNode never reports that it has children.
     * 
     * @param node
     *            node to check if it has children.
     * @return true if node has children, false otherwise.
     */
    @Override
    public boolean hasChildren(@NotNull Object node) {
        if (node instanceof TmpNode) {
            // Temporary nodes can not confuse original model and force it
            // to load nodes.
            return false;
        }
        return treeModel.hasChildren(node);
    }

    @Override
    public boolean hasSingleLevel() {
        return treeModel.hasSingleLevel();
    }

    @Override
    public boolean areChildrenReady(@NotNull Object node) {
        List<?> nodePath = getTreePath(node);

        // Cached per path until resetNodeRowMapping, so the original model is asked at most once
        // per node between resets.
        Boolean result = checkedChildrenReady.get(nodePath);
        if (result == null) {
            result = treeModel.areChildrenReady(node);
            checkedChildrenReady.put(nodePath, result);
        }

        return result;
    }

    @Override
    @NotNull
    public Object getRoot() {
        return treeModel.getRoot();
    }

    /**
     * Returns nodeId path for provided node, excluding the root.
     * 
     * @param node
     *            node for which branch is to be returned.
     * @return nodeId path for provided node.
     */
    @Override
    @NotNull
    public DataList<?> getTreePath(@NotNull Object node) {
        Object root = getRoot();
        LinkedList<Object> list = new LinkedList<Object>();

        Object tmpNode = node;
        // Stops at the root, so the root's path is the empty tuple. Elements are getObject values,
        // so the path of a temporary node ends with its postfix id. If the parent chain ends in
        // null before reaching the root, the path begins at the topmost ancestor found.
        while (tmpNode != null && !root.equals(tmpNode)) {
            Object object = getObject(tmpNode);
            list.addFirst(object);
            tmpNode = getParentNode(tmpNode);
        }

        if (list.isEmpty()) {
            return DataListUtils.emptyTuple();
        } else {
            return new ArrayDataList(StandardType.OBJECT_LIST, list);
        }
    }

    /**
     * Returns node for specified node path. Temporary loading and sorting
     * nodes are recreated from their postfix ids.
     * 
     * @param nodePath
     *            path of the requested node.
     * @return node for given path.
     */
    @Override
    public Object getNode(@NotNull List<?> nodePath) {
        // Only a trailing String equal to one of the two markers is treated as a temporary node.
        // The parent is resolved recursively from the rest of the path. Any other path, including
        // other strings, goes to the original model. The assert is checked only when assertions
        // are enabled.
        if (!nodePath.isEmpty()) {
            Object elm = nodePath.get(nodePath.size() - 1);
            if (elm instanceof String) {
                List<?> parentSubPath = nodePath.subList(0, nodePath.size() - 1);
                Object parentNode = getNode(parentSubPath);
                assert parentNode != null;

                String strElm = (String) elm;
                if ("_tmpLoadingNode".equals(strElm)) {
                    return new LoadingNode(parentNode);
                } else if ("_tmpSortingNode".equals(strElm)) {
                    return new SortingNode(parentNode);
                }
            }

        }
        return treeModel.getNode(nodePath);
    }

    @Override
    @NotNull
    public List<?> getChildren(@NotNull Object node) {
        if (node instanceof TmpNode) {
            // Temporary nodes can not confuse original model and force it
            // to load nodes.
            return Collections.emptyList();
        }

        // Readiness is checked first so the original model's children are only requested once they
        // are loaded. Each placeholder counts as a single row in the row walks.
        boolean kidsReady = areChildrenReady(node);
        if (kidsReady) {
            List<Object> kids = (List<Object>) treeModel.getChildren(node);

            if (hasSortedChildrenReady(node, kids)) {
                return getSortedChildren(node, kids);
            } else {
                return Collections.singletonList(new SortingNode(node));
            }
        } else {
            return Collections.singletonList(new LoadingNode(node));
        }
    }

    @Override
    @NotNull
    public List<?> getChildrenInSameThread(@NotNull Object node) {
        if (node instanceof TmpNode) {
            // Temporary nodes can not confuse original model and force it
            // to load nodes.
            return Collections.emptyList();
        }

        return treeModel.getChildrenInSameThread(node);
    }

    /**
     * Returns parent node for given node or null if given node is a root node.
     * If passed node is a TmpNode then its own parent node is returned.
     * 
     * @param node
     *            node whose parent node has to be returned.
     * @return parent node of given node or null if given node is a root node.
     */
    @Override
    @Nullable
    public Object getParentNode(@NotNull Object node) {
        if (node instanceof TmpNode) {
            return ((TmpNode) node).getParentNode();
        }
        return treeModel.getParentNode(node);
    }

    @Override
    @NotNull
    public View getCurrentCellEditor() {
        return treeModel.getCurrentCellEditor();
    }

    private int getRowCount(@NotNull Object node) {
        int rowCount = 1;
        // A node always takes one row; only the subtrees of expanded nodes add more. The children
        // come from getChildren, so counting can also start background sorts and count placeholder
        // rows.
        if (support.isExpanded(getTreePath(node))) {
            List<?> children = getAvailableChildren(node);
            for (Object child : children) {
                rowCount += getRowCount(child);
            }
        }
        return rowCount;
    }

    /**
     * Finds the next sibling of the node provided as second parameter,
     * starting search at currentIndex in the parent's children.
     * 
     * @param cachedParentChildren
     *            all children of parent node.
     * @param node
     *            a node whose next sibling has to be found.
     * @param currentIndex
     *            is set and updated after execution of this method thru this
     *            parameter.
     * @return Next sibling or null if there is none.
     */
    @Nullable
    private Object getNextParentSibling(@NotNull List<?> cachedParentChildren, @NotNull Object node,
            @NotNull MutableInt currentIndex) {
        Object nextVisibleSibling = null;
        // Siblings are matched by path rather than identity, because temporary nodes are recreated
        // on each call. Example: children [a, b, c], node b, index 0 returns c and leaves the
        // index at 2. If the node is last or missing, the result is null and the index ends equal
        // to the size.
        List<?> nodePath = getTreePath(node);

        int index = currentIndex.intValue();
        int size = cachedParentChildren.size();
        while (index < size) {
            Object child = cachedParentChildren.get(index);
            if (nodePath.equals(getTreePath(child))) {
                if (++index < size) {
                    nextVisibleSibling = cachedParentChildren.get(index);
                    break;
                }
            } else {
                index++;
            }
        }
        currentIndex.setValue(index);

        return nextVisibleSibling;
    }

    /**
     * Searches for node in the tree which has given row number. Visited nodes
     * are stored in nodeToRowMapping.
     * 
     * @param parentNode
     *            parent node in which search is to be executed.
     * @param requestedRow
     *            searched row.
     * @param currentRowIndex
     *            is set and updated after execution of this method thru this
     *            parameter. The value of this parameter is used as currentRow
     *            and represents row number of the parameter node.
     * @return found node or null.
     */
    @Nullable
    private Object findNode(@NotNull Object parentNode, int requestedRow, @NotNull MutableInt currentRowIndex) {
        List<?> parentNodeTreePath = getTreePath(parentNode);

        // Every visited child is recorded before its own subtree is searched. When the row is not
        // found, currentRowIndex ends at the last row of this subtree, which is what the caller's
        // sibling step relies on.
        if (requestedRow == currentRowIndex.intValue()) {
            nodeToRowMapping.put(currentRowIndex.intValue(), parentNodeTreePath);
            return parentNode;
        } else if (support.isExpanded(parentNodeTreePath)) {
            List<?> children = getAvailableChildren(parentNode);
            for (Object child : children) {
                currentRowIndex.increment();

                nodeToRowMapping.put(currentRowIndex.intValue(), getTreePath(child));
                Object node = findNode(child, requestedRow, currentRowIndex);
                if (node != null) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * @param node
     *            node for which nearest known parent node has to be returned.
     * @return nearest parent of the node provided in parameter for which row
     *         into the table is known or null.
     */
    @Nullable
    private Object findKnownParentNode(@NotNull Object node) {
        Object knownParentNode = null;

        for (Object parentNode = getParentNode(node); parentNode != null; parentNode = getParentNode(parentNode)) {
            if (nodeToRowMapping.containsValue(getTreePath(parentNode))) {
                knownParentNode = parentNode;
                break;
            }
        }

        return knownParentNode;
    }

    private boolean findRow(@NotNull Object testNode, @NotNull List<?> requestedNodePath,
            @NotNull MutableInt currentRowIndex) {
        List<?> nodePath = getTreePath(testNode);

        // Same walk as findNode, but the match is by path; the found row is left in
        // currentRowIndex.
        if (requestedNodePath.equals(nodePath)) {
            nodeToRowMapping.put(currentRowIndex.intValue(), nodePath);
            return true;
        } else if (support.isExpanded(nodePath)) {
            List<?> children = getAvailableChildren(testNode);
            for (Object child : children) {
                currentRowIndex.increment();

                nodeToRowMapping.put(currentRowIndex.intValue(), getTreePath(child));
                boolean found = findRow(child, requestedNodePath, currentRowIndex);
                if (found) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasSortedChildrenReady(@NotNull Object parentNode, @NotNull List<Object> children) {
        List<?> nodePath = getTreePath(parentNode);
        Boolean result = checkedSortReady.get(nodePath);

        if (result == null) {
            // Called for its side effect. It either caches the children right away or starts a
            // background sort; afterwards only the ascending cache tells whether a sorted list is
            // available.
            getSortedChildren(parentNode, children);
            result = this.sortedChildren.containsKey(nodePath);

            checkedSortReady.put(nodePath, result);
        }

        return result;
    }

    /**
     * Sorts the children using the comparator specified by the current sort
     * column.
     *
     * @return The sorted children.
     */
    private List<?> getSortedChildren(@NotNull Object parentNode, @NotNull List<Object> children) {
        List<?> parentNodePath = getTreePath(parentNode);

        // Nothing to sort
        if (children.size() <= 1) {
            sortedChildren.put(parentNodePath, children);
            reversedSortedChildren.put(parentNodePath, children);
            return children;
        }

        int sortColumn = support.getSortColumn();
        if (sortColumn < 0 || sortColumn > support.getTableColumns().size() - 1
                || treeModel.getSortKeys(sortColumn).isEmpty()) {
            // No sort info available, returning children as is

            sortedChildren.put(parentNodePath, children);
            reversedSortedChildren.put(parentNodePath, children);
            return children;
        }

        // Do not execute sorting actions for special nodes
        if (children.get(0) instanceof TmpNode) {
            sortedChildren.put(parentNodePath, children);
            reversedSortedChildren.put(parentNodePath, children);
            return children;
        }

        // With external sorting, the children are cached in the given order. A cached list is then
        // present, so no background action is started.
        if (table.isExternalSorting()) {
            sortedChildren.put(parentNodePath, children);
            reversedSortedChildren.put(parentNodePath, children);
        }

        List<Object> cachedChildren = sortedChildren.get(parentNodePath);
        // At most one pending action per parent. Until it registers, this method returns null, and
        // getChildren shows a sorting node because the readiness check failed.
        if (cachedChildren == null && !childrenSortingActions.containsKey(parentNodePath)) {
            // Cache for the nodes is not ready, sort them in a background task
            SortComparator rowComparator = support.createComparator();
            Comparator<Object> javaNodeComp = new JavaNodeComparator(rowComparator, this);

            ChildrenSortingAction sortAction = new ChildrenSortingAction(this, children, parentNodePath, javaNodeComp);
            childrenSortingActions.put(parentNodePath, sortAction);

            RuntimeContext context = ContextManager.getContext();
            TASK_MANAGER_SERVICE.start(sortAction, context.getSessionId(), QueueType.SESSION, 100L);

            // If the task has already finished, the result is stored at once instead of waiting
            // for the action's own execution.
            sortAction.registerResultIfReady();
        }

        // Every branch stores the ascending and descending lists together, so the descending entry
        // is null only when the ascending one is.
        if (support.getSortOrder() == SortOrder.DESCENDING) {
            cachedChildren = reversedSortedChildren.get(parentNodePath);
        }

        return cachedChildren;
    }

    /**
     * Returns node list. If node has no children then no call for children is
     * made, <br/>
     * empty list is returned instead.
     *
     * @param node
     *            Node.
     *
     * @return node list.
     * @see hasChildren
     */
    @NotNull
    private List<Object> getAvailableChildren(@NotNull Object node) {
        List<Object> children;
        if (hasChildren(node)) {
            children = (List<Object>) getChildren(node);
        } else {
            children = Collections.emptyList();
        }

        return children;
    }

    private static class JavaNodeComparator implements Comparator<Object> {
        private final SortComparator comparator;
        private final TreeTableModelPlus model;

        public JavaNodeComparator(@NotNull SortComparator comparator, @NotNull TreeTableModelPlus model) {
            this.comparator = comparator;
            this.model = model;
        }

        @Override
        public int compare(@NotNull Object node1, @NotNull Object node2) {
            // Compares model objects rather than nodes, so temporary nodes are compared by their
            // postfix id.
            Object obj1 = model.getObject(node1);
            Object obj2 = model.getObject(node2);

            return comparator.compare(obj1, obj2);
        }
    }

    /**
     * Action that sorts children of a node in the background and registers
     * the sorted lists in the model cache.
     */
    private static class ChildrenSortingAction extends FreeTableAction {
        private final TreeTableModelPlus model;
        private final List<?> parentNodePath;
        private final List<Object> children;
        private final Comparator<Object> comparator;
        private volatile List<Object> sortedChildren;
        private volatile List<Object> reversedSortedChildren;

        private volatile boolean finished;

        private ChildrenSortingAction(@NotNull TreeTableModelPlus model, @NotNull List<Object> children,
                @NotNull List<?> parentNodePath, @NotNull Comparator<Object> comparator) {
            super(model.table);
            this.model = model;
            this.children = children;
            this.comparator = comparator;

            this.parentNodePath = parentNodePath;
        }

        private void registerResultIfReady() {
            // Slight optimization - if result is ready then it could be
            // stored immediately instead of waiting for free table
            if (finished) {
                registerResult();
                resultUsed = true;
            }

            resultChecked();
        }

        /**
         * Removing the action from the pending map keeps it from being cancelled later. The
         * mapping reset drops the cached readiness and rows, so the next pass replaces the sorting
         * node with these children.
         */
        private void registerResult() {
            model.sortedChildren.put(parentNodePath, sortedChildren);
            model.reversedSortedChildren.put(parentNodePath, reversedSortedChildren);
            model.childrenSortingActions.remove(parentNodePath);

            // Cache for children has been invalidated so these cells have to
            // redrawn.
            ((SimpleTreeTable) table).getTableSupport().getTreeModel().resetNodeRowMapping();
            table.renderRowsInfo();
        }

        @Override
        public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame) {
            // Table's data access lock is held so that no changes to the model
            // are made at the same time.
            Lock lock = table.getDataAccessLock();
            // Registration changes the model's caches, so it runs under the table's data access
            // lock. A cancelled action leaves the caches untouched.
            lock.lock();
            try {
                if (!cancelled) {
                    registerResult();
                    table.getContainer().invalidate();
                }
            } finally {
                lock.unlock();
            }

            // No value is returned.
            return null;
        }

        @Override
        public void doWork() {
            // First initialize a list which can be used as a cache for
            // non-sorted children as well.
            sortedChildren = new ArrayList<Object>();
            sortedChildren.addAll(children);

            // No sorting here if sorting is done externally.
            if (!table.isExternalSorting()) {
                Collections.sort(sortedChildren, comparator);
            }

            reversedSortedChildren = new ArrayList<Object>(sortedChildren);
            Collections.reverse(reversedSortedChildren);

            finished = true;
        }
    }
}
