package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.table.ComparableItem;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.SortOrder;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreePDSupport;
import com.raldaro.wcf.portal.components.tree.TreeState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.bidimap.DualTreeBidiMap;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A decorator that handles sorting and flattening out the model.
 * This class solves two problems:
 *
 * 1. Sorting the tree nodes
 * 2. Flattening out the tree into 1 big list for the table view.
 *
 * Sorted children are cached per parent node id, and nodes are looked up again by id from the
 * original model, so only ids are kept between calls.
 *
 * This decorator computes the mapping of row numbers to tree nodes when getNodeFromRow or
 * getRowFromNode is called. The mapping is cleared by resetNodeRowMapping.
 */
public class SortTreeTableModelAdapter implements TreeTableExtendedModel {
    /**
     * Rows used internally count the root as row 0 even when it is not rendered. Public row
     * numbers are shifted by one in that case, both on the way in and on the way out.
     */
    private static final Log LOG = LogFactory.getLog(SortTreeTableModelAdapter.class);
    // Pass in the model you want to sort/flatten
    protected final TreeTableModel treeModel;
    // The state for the tree table
    protected final TreeTableState treeTableState;
    //The state for the tree
    protected final TreeForTreeTableState treeState;
    // The PD support for this tree
    protected final TreePDSupport pdSupport;
    // The cached row count so we don't end up recomputing every time getRowCount() is called.
    private Integer cachedRowCount;
    // This map is used to cache the sorted children... Key values == node id
    private Map<String, List<Object>> sortedChildren;
    /**
     * The same lists as sortedChildren but reversed. They are built at the same time, so a
     * descending request does not sort again.
     */
    private Map<String, List<Object>> reversedSortedChildren;

    // This map is used to cache the results of the treeModel.areChildrenReady() call. The nodeIds are keys,
    // and the boolean is the value. The idea is that the children are never ready until they are, and then
    // they are always ready until we blow away the cache on reset.
    private final Map<String, Boolean> checkedChildrenReady = new HashMap<String, Boolean>();
    // Mapping between row numbers and tree node ids. Cleared by resetNodeRowMapping.
    private final DualTreeBidiMap nodeToRowMapping = new DualTreeBidiMap();


    /**
     * Constructor for the new model.
     *
     * @param model The original model. We'll delegate parts to this
     * @param treeTableState Mainly for the sorting state.
     */
    public SortTreeTableModelAdapter(final TreeTableModel model, final TreeTableState treeTableState) {
        treeModel = model;
        this.treeTableState = treeTableState;
        // The tree state and PD support are read once here and kept for the life of the adapter.
        treeState = treeTableState.getTreeState();
        pdSupport = treeState.getPdSupport();
    }

    /**
     * Delegate the reset to our underlying model.
     */
    public void reset() {
        // Only the underlying model is reset. The row mapping, the ready cache and the sorted
        // children stay until resetNodeRowMapping and resetSortedChildren are called.
        treeModel.reset();
    }

    /**
     * Delegate to the underlying model.
     * @return Whether the underlying model supports node visibility
     */
    public boolean isSupportVisibilityForNodes() {
        return treeModel.isSupportVisibilityForNodes();
    }

    /**
     * Reset the mapping between the nodes and the row numbers. This is our cache of
     * the results of the flattening of the model into 1 huge list. Also clears the
     * cached children-ready results and the cached row count.
     */
    public void resetNodeRowMapping() {
        nodeToRowMapping.clear();
        // A cached false is also kept. A node whose children were not ready shows a loading row
        // until this is cleared.
        checkedChildrenReady.clear();
        cachedRowCount = null;
    }

    /**
     * Must be called when the sort column changes, because the cache key does not include it.
     */
    public void resetSortedChildren() {
        sortedChildren = null;
        reversedSortedChildren = null;
    }

    /**
     * Delegate to the underlying tree table state to get the view mode.
     *
     * @return The view mode.
     */
    public ViewMode getViewMode() {
        return treeState.getViewMode();
    }

    public TreeTableModel getOriginalModel() {
        return treeModel;
    }

    /**
     * Return the total number of rows displayed
     *
     * @param componentContext The component context, must not be null.
     *
     * @return int
     */
    public int getRowCount(@NotNull final ComponentContext componentContext) {
        // The value stays until resetNodeRowMapping, even if nodes are expanded or collapsed in
        // between.
        if (cachedRowCount != null) {
            return cachedRowCount;
        }
        Object root = getRoot();
        int rowCount = 0;
        if (root != null && treeModel.isVisible(componentContext, root)) {
            // This count includes the root. For example, a root with 3 visible children, none
            // expanded and no remaining PD nodes, gives 4, or 3 when the root is not rendered.
            rowCount = getRowCount(root, componentContext);
            if (!treeState.isRenderRoot()) {
                rowCount--;
            }
        }
        cachedRowCount = rowCount;
        return rowCount;
    }

    /**
     * Return the single node that has the specified row in the huge table.
     *
     * @param requestedRow The desired row in the table
     * @param componentContext The component context, must not be null.
     *
     * @return The node object in the table
     */
    @Nullable
    public Object getNodeFromRow(int requestedRow, @NotNull final ComponentContext componentContext) {
        // -1 means no row and gives null without touching the mapping.
        if (requestedRow == -1) {
            return null;
        }
        Object node = null;
        Object root = getRoot();
        if (root == null || !isVisible(componentContext, root)) {
            // We don't really have a node for that row because there is no visible root
            return node;
        }

        if (!treeState.isRenderRoot()) {
            // Converts to the internal numbering, where the root is row 0.
            requestedRow++;
        }

        String nodeId = (String) nodeToRowMapping.get(requestedRow);
        if (nodeId == null) {

            MutableInt startIndex;
            Object startNode;
            if (!nodeToRowMapping.isEmpty()) {
                // Resumes from the highest row already mapped instead of walking again from the
                // root. Rows below it were filled by earlier calls.
                startIndex = new MutableInt((Integer) nodeToRowMapping.lastKey());
                startNode = getNode((String) nodeToRowMapping.get(startIndex.intValue()));
            } else {

                //1.  Find a new startNode
                //a) This is the root model, add it + update startIndex
                startIndex = new MutableInt(0);
                startNode = root;
                // With an empty mapping the walk starts at the root, which is internal row 0.
                nodeToRowMapping.put(startIndex.intValue(), getUniqueId(startNode));
            }

            // The PD state and the scan position are kept across iterations while the parent stays
            // the same. Stepping through n siblings then scans the parent's list once, not n
            // times.
            Object cachedParentNodeId = null;
            TreeState.ProgressiveDisclosureState cachedPDState = null;
            int cachedIndex = 0;
            while (node == null && startNode != null) {
                // Searches the subtree of startNode, and maps each row it passes, advancing
                // startIndex as it goes.
                node = findNode(startNode, requestedRow, startIndex, componentContext);

                //2. We have to move to the next sibling
                if (node == null) {
                    //a. getParent of startNode
                    Object parentNode = getParentNode(startNode);
                    if (parentNode != null) {
                        //Recompute the cached pdState if necessary.
                        String parentNodeId = getUniqueId(parentNode);
                        // A new parent means its PD state is fetched and its sibling scan starts
                        // again at index 0.
                        if (!parentNodeId.equals(cachedParentNodeId)) {
                            cachedParentNodeId = parentNodeId;
                            cachedPDState = pdSupport.getPDState(parentNode, componentContext, this);
                            cachedIndex = 0;
                        }
                        MutableInt childIndex = new MutableInt(cachedIndex);
                        //b. find next visible sibling of startNode
                        assert(cachedPDState != null);
                        Object tmpNode = getNextParentSibling(parentNode, cachedPDState, startNode, childIndex);
                        //c. If we have a pd indicator, increment row number properly
                        if (tmpNode instanceof PDIndicatorNode) {
                            // A PD indicator takes one row after the parent's rendered children.
                            startIndex.increment();
                            if (requestedRow == startIndex.intValue()) {
                                node = tmpNode;
                                break;
                            }
                        }
                        // Saved so the next sibling search under the same parent continues from
                        // here.
                        cachedIndex = childIndex.intValue();
                        if (tmpNode != null && !(tmpNode instanceof PDIndicatorNode)) {
                            //d. tmpNode not null? reset for loop again.
                            startNode = tmpNode;
                            startIndex.increment();
                            // The sibling gets the row after the last row of the previous subtree.
                            // findNode then continues from there on the next iteration.
                            nodeToRowMapping.put(startIndex.intValue(), getUniqueId(startNode));
                            continue;
                        } else {
                            //d. tmpNode is null means we're at the end of parent's visible children
                            //need to find next sibling of parent.. once again starting at the existing
                            //index of this parent and repeat.
                            startNode = getParentNode(parentNode);
                            if (startNode != null) {
                                //e. parent is not null -- adjust the row number based on the parent row number,
                                // falling back to 0 if it is not known
                                String uniqueId = getUniqueId(startNode);
                                Integer index = (Integer) nodeToRowMapping.getKey(uniqueId);
                                if (index == null) {
                                    // Falls back to row 0 when the grandparent has no mapped row.
                                    index = 0;
                                }
                                startIndex.setValue(index);
                            }
                            continue;
                        }
                    } else {
                        // The root has been passed, so the requested row is past the end and null
                        // is returned.
                        startNode = null;
                    }
                } // end of if node == null
            }
        } else {
            // The mapping holds only ids. The node is looked up again, so a stale id gives null
            // here.
            node = getNode(nodeId);
            if (node == null) {
                LOG.warn("Failed to look up node with id:" + nodeId);
            }
        }
        return node;
    }


    /**
     * Return the row number for the given node
     *
     * @param node The node
     * @param componentContext The component context, must not be null.
     * @return int Row number if found, -1 if node is not found
     */
    public int getRowFromNode(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        String requestedNodeId = getUniqueId(node);
        Object root = getRoot();
        MutableInt rowIndex = null;
        boolean foundNode = false;
        if (root != null && isVisible(componentContext, root)) {
            // Reverse lookup from id to row.
            Object o = nodeToRowMapping.getKey(requestedNodeId);
            if (o != null) {
                rowIndex = new MutableInt((Integer) o);
                foundNode = true;
            } else {
                Object knownParentNode = findKnownParentNode(node);
                if (knownParentNode != null) {
                    // findKnownParentNode only returns ancestors found through containsValue, so
                    // this lookup has a row.
                    rowIndex = new MutableInt((Integer) nodeToRowMapping.getKey(getUniqueId(knownParentNode)));
                } else {
                    rowIndex = new MutableInt(0);
                    knownParentNode = root;
                }
                //Search down from the known parent (or the root) for the node
                foundNode = findRow(knownParentNode, requestedNodeId, rowIndex, componentContext);
            }
        }
        if (foundNode) {
            //Returned row count takes into account whether we skip the root.
            int returnValue = rowIndex.intValue();
            if (!treeState.isRenderRoot()) {
                // Converts back from internal rows, where the root is row 0.
                return returnValue - 1;
            } else {
                return rowIndex.intValue();
            }
        } else {
            // Returned when the root is missing or hidden, or when the node is not reachable
            // through expanded, rendered nodes.
            return -1;
        }

    }

    /*******************************************************************************
     *                                                                             *
     * TABLE MODEL METHODS (delegated back to original model)                      *
     *                                                                             *
     ******************************************************************************/

    @NotNull
    public List<?> getTopColumnElements() {
        return treeModel.getTopColumnElements();
    }

    @NotNull
    public List<?> getChildColumnElements(@NotNull final Object columnElement) {
        return treeModel.getChildColumnElements(columnElement);
    }

    @NotNull
    public Object getColumnElement(@NotNull final String id) {
        return treeModel.getColumnElement(id);
    }

    @NotNull
    public String getColumnElementId(@NotNull final Object columnElement) {
        return treeModel.getColumnElementId(columnElement);
    }

    @Nullable
    public Object getHeaderTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        return treeModel.getHeaderTooltip(componentContext, columnElement);
    }

    @Nullable
    public Object getHeader(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        return treeModel.getHeader(componentContext, columnElement);
    }

    public Object getValueAt(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
        return treeModel.getValueAt(componentContext, node, column);
    }

    public Object getTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
        return treeModel.getTooltip(componentContext, node, column);
    }

    public boolean isCellDataReady(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
        return treeModel.isCellDataReady(componentContext, node, column);
    }

    public String getCellProgressText(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int col) {
        return treeModel.getCellProgressText(componentContext, node, col);
    }

    @Nullable
    public ProgressTracker getCellProgressTracker(@NotNull final Object node, final int column) {
        return treeModel.getCellProgressTracker(node, column);
    }

    public int getLevel(@NotNull Object node) {
        // A temporary node sits one level below its parent.
        if (node instanceof TmpNode) {
            TmpNode tmpNode = (TmpNode) node;
            Object parentNode = tmpNode.getParentNode();
            return getLevel(parentNode) + 1;
        }
        return treeModel.getLevel(node);
    }

    public String getEmptyMessage(@NotNull final ComponentContext componentContext) {
        return treeModel.getEmptyMessage(componentContext);
    }

    public Object getValueForSortingAt(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column) {
        return treeModel.getValueForSortingAt(componentContext, node, column);
    }

    public void refresh(@NotNull final ComponentContext componentContext) throws TreeModelException {
        treeModel.refresh(componentContext);
    }

    @Nullable
    public Object getRoot() {
        return treeModel.getRoot();
    }

    @Nullable
    public Object getNode(@NotNull final String uniqueId) {
        // Rebuilds a loading node from an id made by getUniqueId, that is, the parent id plus a
        // suffix. The prefix is resolved recursively, so nested temporary parents also work.
        if (uniqueId.endsWith("_tmpLoadingNode")) {
            String parentId = uniqueId.substring(0, uniqueId.indexOf("_tmpLoadingNode"));
            Object parentNode = getNode(parentId);
            assert(parentNode != null);
            return new LoadingNode(parentNode);
        }
        // Rebuilds a PD indicator from an id made by getUniqueId, in the same way.
        if (uniqueId.endsWith("_pdIndicator")) {
            String parentId = uniqueId.substring(0, uniqueId.indexOf("_pdIndicator"));
            Object parentNode = getNode(parentId);
            assert(parentNode != null);
            return new PDIndicatorNode(parentNode);
        }
        return treeModel.getNode(uniqueId);
    }

    @Nullable
    public List<?> getNodePath(@NotNull final Object node) {
        return treeModel.getNodePath(node);
    }

    public boolean isAddNode(@NotNull final Object node) {
        return treeModel.isAddNode(node);
    }

    @Nullable
    public Object addNode(@NotNull final String parentId, @NotNull final ComponentContext componentContext) {
        return treeModel.addNode(parentId, componentContext);
    }

    public boolean isDeletable(@NotNull final Object node) {
        return treeModel.isDeletable(node);
    }

    public boolean deleteNode(@NotNull final String uniqueId, @NotNull final ComponentContext componentContext) {
        return treeModel.deleteNode(uniqueId, componentContext);
    }

    public boolean isRaisable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return treeModel.isRaisable(node, componentContext);
    }

    public boolean raiseNode(@NotNull final Object node) {
        return treeModel.raiseNode(node);
    }

    public boolean isLowerable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return treeModel.isLowerable(node, componentContext);
    }

    public boolean lowerNode(@NotNull final Object node) {
        return treeModel.lowerNode(node);
    }

    @NotNull
    public String getUniqueId(@NotNull final Object node) {
        if (node instanceof TmpNode) {
            TmpNode tmpNode = (TmpNode) node;
            Object parentNode = tmpNode.getParentNode();
            // A temporary node has no id of its own in the model. Its id is derived from its
            // parent, so getNode can rebuild it.
            return getUniqueId(parentNode) + tmpNode.getPostfixId();
        }
        return treeModel.getUniqueId(node);
    }

    @NotNull
    public String getText(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return treeModel.getText(node, componentContext);
    }

    public String getTooltip(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return treeModel.getTooltip(node, componentContext);
    }

    public boolean isSelectable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        if (node instanceof TmpNode) {
            // Loading and PD rows cannot be selected.
            return false;
        }
        return treeModel.isSelectable(node, componentContext);
    }

    @NotNull
    public Set<String> getStyles(@NotNull final Object node, final ComponentContext componentContext) {
        return treeModel.getStyles(node, componentContext);
    }

    @NotNull
    public Set<String> getStyles(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int col) {
        return treeModel.getStyles(componentContext, node, col);
    }

    @NotNull
    public String getDropDownLabel(@NotNull final ComponentContext componentContext, @NotNull final Object node) {
        return treeModel.getDropDownLabel(componentContext, node);
    }

    public Collection<? extends NodeAction> getActions(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return treeModel.getActions(node, componentContext);
    }

    public boolean isVisible(@NotNull final ComponentContext componentContext, @NotNull final Object node) {
        if (node instanceof TmpNode) {
            // Temporary rows are always shown and never have children of their own.
            return true;
        }
        return treeModel.isVisible(componentContext, node);
    }

    public boolean hasVisibleChildren(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        if (node instanceof TmpNode) {
            return false;
        }
        return treeModel.hasVisibleChildren(node, componentContext);
    }

    @NotNull
    public List<?> getChildren(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        if (node instanceof TmpNode) {
            return Collections.emptyList();
        }
        // The ready result is cached per node id until resetNodeRowMapping.
        boolean kidsReady = areChildrenReady(node, componentContext);
        if (kidsReady) {
            List<?> childs = treeModel.getChildren(node, componentContext);
            return getSortedChildren(getUniqueId(node), childs, componentContext);
        } else {
            // While children are not ready, a single loading row stands in for them.
            return Collections.singletonList(new LoadingNode(node));
        }
    }

    public void onCollapse(@NotNull final String nodeId, @NotNull final ComponentContext componentContext) {
        treeModel.onCollapse(nodeId, componentContext);
    }

    public boolean areChildrenReady(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        String nodeId = getUniqueId(node);
        Boolean result = checkedChildrenReady.get(nodeId);
        if (result == null) {
            result = treeModel.areChildrenReady(node, componentContext);
            checkedChildrenReady.put(nodeId, result);
        }
        return result;
    }

    @NotNull
    public List<?> getChildrenInSameThread(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        // Bypasses the ready check, the cache and the sorting, and returns the model's own order.
        return treeModel.getChildren(node, componentContext);
    }

    public boolean useProgressiveDisclosureMode(@NotNull final Object node) {
        return treeModel.useProgressiveDisclosureMode(node);
    }

    public Integer getProgressiveDisclosureSetSize(@NotNull final Object node) {
        return treeModel.getProgressiveDisclosureSetSize(node);
    }

    @Nullable
    public ProgressTracker getChildrenProgressTracker(@NotNull final Object node) {
        return treeModel.getChildrenProgressTracker(node);
    }

    @Nullable
    public Object getParentNode(@NotNull final Object node) {
        if (node instanceof TmpNode) {
            // Temporary nodes are not known to the model, so the parent they carry is used.
            return ((TmpNode) node).getParentNode();
        }
        return treeModel.getParentNode(node);
    }

    /*******************************************************************************
     *                                                                             *
     * Private helper methods                                                      *
     *                                                                             *
     ******************************************************************************/

    /**
     * Returns the number of rows in the flat tableview of the model. This takes into
     * account how many nodes are expanded or collapsed, etc.
     *
     * @param node The starting point for computing the child count.
     * @param componentContext The component context, must not be null.
     * @return int row count (including this root)
     */
    private int getRowCount(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        //Invisible nodes take no rows
        if (!isVisible(componentContext, node)) {
            // An invisible node hides its whole subtree.
            return 0;
        }
        //The node itself takes one row; children only count in table mode or when the node is expanded
        int rowCount = 1;
        ViewMode viewMode = treeState.getViewMode();
        // In table mode every node counts as expanded.
        if (viewMode == ViewMode.TABLE || treeState.isExpanded(getUniqueId(node))) {
            TreeState.ProgressiveDisclosureState pdState = pdSupport.getPDState(node, componentContext, this);
            List<?> visibleChildren = pdState.getVisibleChildren();
            Integer numKidsToRender = pdState.getNodesToRender();
            // Only the first getNodesToRender() visible children take rows.
            for (int i = 0; i < numKidsToRender; i++) {
                rowCount += getRowCount(visibleChildren.get(i), componentContext);
            }
            if (pdState.getRemaining() > 0) {
                // One more row for the PD indicator when children remain.
                rowCount ++;
            }
        }
        return rowCount;
    }

    /**
     * Return the next rendered sibling of the node if found, a PD indicator if there is none
     * but more children remain, or null if we're done.
     * @param parentNode Parent node
     * @param pdState The PD state of parent node
     * @param node The node whose sibling we are looking for.
     * @param currentIndex The current index of the node offset into the loop. We'll update
     * the current index. A passed in int can't be updated
     * @return Object The next sibling node
     */
    @Nullable
    private Object getNextParentSibling(@NotNull final Object parentNode, @NotNull final TreeState.ProgressiveDisclosureState pdState, @NotNull final Object node, @NotNull final MutableInt currentIndex) {
        Object nextVisibleSibling = null;
        String nodeId = getUniqueId(node);
        List<?> visibleChildren = pdState.getVisibleChildren();
        // Scanning starts at currentIndex, not 0, so repeated calls under one parent do not rescan
        // earlier children.
        int index = currentIndex.intValue();
        int size = pdState.getNodesToRender();
        while (index < size)  {
            Object child = visibleChildren.get(index);
            if (nodeId.equals(getUniqueId(child))) {
                // The index points just past the node, which is where the next call should start.
                if (++index < size) {
                    nextVisibleSibling = visibleChildren.get(index);
                }
                break;
            }
            index++;
        }
        // If the node is not found among the rendered children, the index ends at size.
        currentIndex.setValue(index);
        if (nextVisibleSibling == null && pdState.getRemaining() > 0) {
            // Past the last rendered child, a PD indicator stands for the remaining children.
            return new PDIndicatorNode(parentNode);
        }
        return nextVisibleSibling;
    }


    /**
     * Returns the list of sorted children for the given parentNodeId or
     * the unsorted list, if we are in table view mode.
     *
     * Also returns empty children if there are no children for the parent id.
     *
     * @param parentNodeId The parent id
     * @param children The original children
     * @param componentContext The Component Context, must not be null
     * @return The list of sorted children.
     */
    @SuppressWarnings("unchecked")
    protected List<?> getSortedChildren(@NotNull final String parentNodeId, @NotNull final List<?> children, @NotNull final ComponentContext componentContext) {
        // Empty lists are returned as is and nothing is cached for them.
        if (children.isEmpty()) {
            return children;
        }
        TreeForTreeTableState treeSupport = treeTableState.getTreeState();
        // Don't sort, if we are in table view mode
        if (treeSupport.getViewMode() == ViewMode.TABLE) {
            return children;
        }

        // Determine the current sort state
        if (treeTableState.getSortColumn() < 0 || treeTableState.getSortColumn() > treeTableState.getColumns().size() - 1) {
            //No changes by default or if sorting state is invalid
            return children;
        }

        // Don't sort if the column that we are sorting on is not supposed to be sorted
        if (!treeTableState.getColumns().get(treeTableState.getSortColumn()).isSortable()) {
            return children;
        }

        // Don't sort if the first child is a temporary (PD or loading) node.
        if (children.get(0) instanceof TmpNode) {
            return children;
        }

        if (sortedChildren == null) {
            sortedChildren = new HashMap<String, List<Object>>();
            reversedSortedChildren = new HashMap<String, List<Object>>();
        }

        List<Object> cachedChildren = sortedChildren.get(parentNodeId);
        if (cachedChildren == null) {

            // Sort the node ids and look up the nodes afterwards.
            List<String> nodeIds = new ArrayList<String>();
            for (final Object nodeId : children) {
                // Only ids are sorted and cached. Nodes are looked up again by id below.
                nodeIds.add(getUniqueId(nodeId));
            }

            // Sort the node ids with a comparator that looks up the nodes by id.
            RowComparator rowComparator = treeTableState.createComparator(componentContext, treeTableState.getSortColumn(), treeTableState.getCurrentSortOrder());
            final Comparator<String> javaNodeComp = new JavaNodeComparator(rowComparator, componentContext);
            Collections.sort(nodeIds, javaNodeComp);

            // Convert the node ids to their nodes, and be prepared to hand off all the nodes
            cachedChildren = new ArrayList<Object>();
            for (final Object nodeId : nodeIds) {
                // A node that cannot be found by id is added as null.
                cachedChildren.add(getNode((String) nodeId));
            }
            sortedChildren.put(parentNodeId, cachedChildren);

            List<Object> reversedCachedChildren = new ArrayList<Object>(cachedChildren);
            Collections.reverse(reversedCachedChildren);
            reversedSortedChildren.put(parentNodeId, reversedCachedChildren);
        }
        if (treeTableState.getCurrentSortOrder() == SortOrder.DESCENDING) {
            // Descending order uses the reversed copy built from the same ascending sort.
            cachedChildren = reversedSortedChildren.get(parentNodeId);
        }
        return cachedChildren;
    }

    /**
     * Return the node at the requested row in a pre-order traversal.
     * We do a depth-first traversal, looking for requestedRow. If found, return the node at that row.
     * We keep track of the nodes along the way.
     *
     * @param parentNode    The parent node...currentRowCount is a node under this.
     * @param requestedRow  The row whose node we want.
     * @param currentRowIndex     The current row / parent's row
     * @param componentContext The component context, must not be null.
     *
     * @return The node with the requested row number, or null if we need to keep looking
     */
    @Nullable
    private Object findNode(@NotNull final Object parentNode, final int requestedRow,  @NotNull final MutableInt currentRowIndex, @NotNull final ComponentContext componentContext) {
        String parentNodeId = getUniqueId(parentNode);
        //The parent node itself is at the current row.
        if (requestedRow == currentRowIndex.intValue()) {
            // Records the row even when it is already mapped, so the hit is always in the mapping.
            nodeToRowMapping.put(currentRowIndex.intValue(), parentNodeId);
            return parentNode;
        }

        ViewMode viewMode = treeState.getViewMode();
        if (viewMode == ViewMode.TABLE || treeState.isExpanded(parentNodeId)) {
            TreeState.ProgressiveDisclosureState pdState = pdSupport.getPDState(parentNode, componentContext, this);
            List<?> visibleChildren = pdState.getVisibleChildren();
            // Children past getNodesToRender() are skipped. The rows counted here must match
            // getRowCount.
            Integer numKidsToRender = pdState.getNodesToRender();

            for (int i = 0; i < numKidsToRender; i++) {
                //Important datastructure contain both parent and child mappings
                Object o = visibleChildren.get(i);

                // Each child takes the next row before its own subtree is searched, which is
                // pre-order numbering.
                currentRowIndex.increment();
                nodeToRowMapping.put(currentRowIndex.intValue(), getUniqueId(o));

                Object node = findNode(o, requestedRow, currentRowIndex, componentContext);
                if (node != null) {
                    return node;
                }
            }

            Integer remaining = pdState.getRemaining();
            if (remaining > 0) {

                //The pdNode is a special case.. the row is actually one past
                currentRowIndex.increment();

                // This is the PD node special case
                if (requestedRow == currentRowIndex.intValue()) {
                    return new PDIndicatorNode(parentNode);
                }
            }
        }
        // Null means the row is past this subtree. currentRowIndex now holds the subtree's last
        // row.
        return null;
    }

    /**
     * Returns the closest ancestor we know about that has a node based row mapping.
     * @param node The node
     * @return The closest parent node with a row mapping that we know about.
     */
    @Nullable
    private Object findKnownParentNode(@NotNull final Object node) {
        Object knownParentNode = null;
        Object parentNode = getParentNode(node);
        while (parentNode != null) {
            // Only ancestors with a recorded row count. Returns null if none is mapped, and the
            // caller then starts from the root.
            if (nodeToRowMapping.containsValue(getUniqueId(parentNode))) {
                knownParentNode = parentNode;
                break;
            }
            parentNode = getParentNode(parentNode);
        }
        return knownParentNode;
    }


    /**
     * Find the row of the node with the given id in a pre-order traversal.
     * We do a depth-first traversal, looking for requestedNodeId. If found, currentRowIndex holds its row.
     * We keep track of the nodes along the way.
     *
     * @param node         The parent node...currentRowCount is a node under this.
     * @param requestedNodeId The node id for which we want the row number.
     * @param currentRowIndex    Use to update the row index
     * @param componentContext The component context, must not be null.
     *
     * @return true if the node was found, false if we need to keep looking
     */
    private boolean findRow(@NotNull final Object node, @NotNull final String requestedNodeId, @NotNull final MutableInt currentRowIndex, @NotNull final ComponentContext componentContext) {
        String nodeId = getUniqueId(node);
        if (requestedNodeId.equals(nodeId)) {
            // The found row is recorded for later reverse lookups.
            nodeToRowMapping.put(currentRowIndex.intValue(), nodeId);
            return true;
        }

        ViewMode viewMode = treeState.getViewMode();
        if (viewMode == ViewMode.TABLE || treeState.isExpanded(nodeId)) {
            TreeState.ProgressiveDisclosureState pdState = pdSupport.getPDState(node, componentContext, this);

            List<?> children = pdState.getVisibleChildren();
            Integer numKidsToRender = pdState.getNodesToRender();

            for (int i = 0; i < numKidsToRender; i++) {
                Object o = children.get(i);
                currentRowIndex.increment();
                // Every child passed is mapped, so later calls can start from a closer known
                // ancestor.
                nodeToRowMapping.put(currentRowIndex.intValue(), getUniqueId(o));
                boolean found =  findRow(o, requestedNodeId, currentRowIndex, componentContext);
                if (found) {
                    return true;
                }
            }

            if (pdState.getRemaining() > 0) {
                currentRowIndex.increment();
                Object pdNode = new PDIndicatorNode(node);
                // Unlike findNode, the PD indicator row is recorded here under its derived id.
                nodeToRowMapping.put(currentRowIndex.intValue(), getUniqueId(pdNode));
                boolean found =  findRow(pdNode, requestedNodeId, currentRowIndex, componentContext);
                if (found) {
                    return true;
                }
            }
        }
        // False leaves currentRowIndex at the last row of this subtree, so a caller continues
        // counting after it.
        return false;
    }

    /**
     * A Java sort comparator that works with node ids only and delegates to a table row comparator to do the
     * real work.
     */
    private class JavaNodeComparator implements Comparator<String> {
        private final ComponentContext componentContext;
        private final RowComparator comparator;

        public JavaNodeComparator(@NotNull final RowComparator comparator, @NotNull final ComponentContext componentContext) {
            this.componentContext = componentContext;
            this.comparator = comparator;
        }

        public int compare(final String node1Id, final String node2Id) {
            // Ids are wrapped so the row comparator works on ids only. The node is looked up on
            // each value request.
            ComparableItem node1 = new ComparableNode(node1Id);
            ComparableItem node2 = new ComparableNode(node2Id);
            return comparator.compare(componentContext, node1, node2);
        }
    }

    private class ComparableNode implements ComparableItem {
        private String nodeId;

        private ComparableNode(final String nodeId) {
            this.nodeId = nodeId;
        }

        @Nullable
        public Object getValueAt(@NotNull final ComponentContext componentContext, final int column) {
            // An id with no node compares with a null value.
            Object node = getNode(nodeId);
            if (node != null) {
                return getValueForSortingAt(componentContext, node, column);
            }
            return null;
        }
    }
}
