/*
 * Works out which rows of a tree table are selected by combining in-memory overrides with the
 * selection value that the view component reads from its bound source. selectedNodeIds holds an
 * explicit true or false per node id, selectionExists caches whether anything is selected, and
 * clearedSelection stops lookups from falling back to the source. Check states recorded by node id
 * are copied, keyed by the row's data object, at the start of each source read. Whole-selection
 * queries walk the tree breadth-first from the root, and every node they answer is written back
 * into selectedNodeIds, so later calls depend on earlier ones. setViewComponent must be called
 * before nearly every other method.
 */
package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.tree.ListTreeNode;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.treetable.ParentNodeHolder;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.components.tree.TreeState;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers come from the view component's table state, tree table model and configuration, so
 * nearly every method dereferences viewComponent.
 */
@SuppressWarnings("unchecked")
public class TreeTableSelectionModel implements TreeSelectionModel {

    /**
     * An explicit answer per node id: true means selected and false means deselected, which skips
     * the source lookup for that node. An absent key means the node is resolved from the source.
     */
    private final LinkedHashMap<String, Boolean> selectedNodeIds = new LinkedHashMap<String, Boolean>();
    /**
     * The id most recently added through addSelectedNodeId. It is cleared when that node is
     * removed or recorded as unchecked, and getSelectedNodeId refills it lazily from the source.
     */
    private String lastSelectedNodeId;
    private TreeTableViewComponent viewComponent;
    /**
     * A three-state cache: true or false is a known answer, and null makes isSelectionExist
     * recompute. Adding sets it to true, removing sets it to null, clearSelection sets it to false
     * and resetSelection sets it to null.
     */
    private Boolean selectionExists;
    /**
     * When true, nodes with no explicit entry count as unselected instead of being looked up in
     * the source; resetSelection and selectAll turn it off.
     */
    private boolean clearedSelection = false;

    /**
     * Pending check states by node id. They have no effect until getSelectionFromSource copies
     * them into recentlyCheckedObjects; they are emptied only by clearSelection and
     * resetSelection.
     */
    private final LinkedHashMap<String, Boolean> recentlyCheckedNodeIds = new LinkedHashMap<String, Boolean>();

    /**
     * Check states keyed by the row's DataObject. In isSelectedNodeId they override every other
     * source of the answer.
     */
    private final Map<Object, Boolean> recentlyCheckedObjects = new HashMap<Object, Boolean>();

    public void setViewComponent(@NotNull TreeTableViewComponent viewComponent) {
        this.viewComponent = viewComponent;
    }


    public void setSelectionMode(@NotNull SelectionMode selectionMode) {
        // selection mode is derived from the view component and can't be set
    }

    /**
     * Only descendants are added, never nodeId itself, and how far the walk goes depends on the
     * configured auto-selection mode.
     */
    public void setSelectedSubBranch(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
        SubBranchAutoSelection subBranchAutoSelection = getSubBranchAutoSelection();

        collectSubNodeIds(nodeId, componentContext, 0, true, subBranchAutoSelection);
    }

    public void removeSelectedSubBranch(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
        SubBranchAutoSelection subBranchAutoSelection = getSubBranchAutoSelection();

        collectSubNodeIds(nodeId, componentContext, 0, false, subBranchAutoSelection);
    }

    /**
     * Recurses one tree level per call. allSubTree always descends, onlyOpen descends only from
     * expanded nodes, specifiedDepth descends while the offset is at most
     * getAutoSelectOffsetDepth, and disabled does nothing. With depth 1, the call at offset 0
     * handles the children, the call at offset 1 handles the grandchildren, and the call at offset
     * 2 stops.
     */
    private void collectSubNodeIds(@NotNull String nodeId, @NotNull ComponentContext componentContext,
                                   int currentOffsetDepth, boolean select, @NotNull SubBranchAutoSelection subBranchAutoSelection) {
        TreeState treeState = viewComponent.getTableState().getTreeState();

        if ((subBranchAutoSelection == SubBranchAutoSelection.allSubTree)
                || (subBranchAutoSelection == SubBranchAutoSelection.onlyOpen && treeState.isExpanded(nodeId))
                || (subBranchAutoSelection == SubBranchAutoSelection.specifiedDepth &&
                currentOffsetDepth <= getAutoSelectOffsetDepth())) {
            TreeModel model = treeState.getModel();

            Object node = model.getNode(nodeId);
            assert node != null;

            List<?> childs = model.getChildren(node, componentContext);
            for (Object child : childs) {
                String childId = model.getUniqueId(child);

                // Selecting honours isSelectable, but deselecting removes every child in range
                // whether or not it is selectable.
                if (select) {
                    if (model.isSelectable(child, componentContext)) {
                        addSelectedNodeId(childId);
                    }
                } else {
                    removeSelectedNodeId(childId);
                }

                // The recursion also runs for children that were not selectable, so their own
                // descendants can still be selected.
                collectSubNodeIds(childId, componentContext, currentOffsetDepth + 1, select, subBranchAutoSelection);
            }
        }
    }

    /**
     * Fixed at 1, so specifiedDepth covers the children and grandchildren of the starting node.
     */
    public int getAutoSelectOffsetDepth() {
        return 1;
    }

    @NotNull
    public SubBranchAutoSelection getSubBranchAutoSelection() {
        // With no "multipleSelection" configuration object, auto-selection of sub-branches is
        // disabled.
        ConfigDataObject mSelect = viewComponent.getConfiguration().getDataObject("multipleSelection");
        if (mSelect != null) {
            return (SubBranchAutoSelection) mSelect.getEnum("subBranchAutoSelection");
        }

        return SubBranchAutoSelection.disabled;
    }

    @NotNull
    public SelectionMode getSelectionMode() {
        // A null flag counts as multi-selection; only an explicit true gives single mode.
        Boolean singleSelection = viewComponent.isSingleSelection();
        if (singleSelection != null && singleSelection) {
            return SelectionMode.single;
        } else {
            return SelectionMode.multi;
        }
    }

    /**
     * clearSelection also sets clearedSelection, so after this call every other node reads as
     * unselected without consulting the source.
     */
    public void setSelectedNodeId(@NotNull String nodeId) {
        clearSelection();
        addSelectedNodeId(nodeId);
    }

    public void addSelectedNodeId(@NotNull String nodeId) {
        lastSelectedNodeId = nodeId;
        selectionExists = true;

        // An existing entry keeps its place in the insertion-ordered map and only has its value
        // replaced.
        selectedNodeIds.put(nodeId, true);
    }

    /**
     * Only recorded here; getSelectionFromSource later moves it to the data-object map and drops
     * the node's explicit entry.
     */
    public void addRecentlyCheckedNodeId(@NotNull String nodeId, boolean checked) {
        recentlyCheckedNodeIds.put(nodeId, checked);
    }

    public void removeSelectedNodeId(@NotNull String nodeId) {
        if (nodeId.equals(lastSelectedNodeId)) {
            lastSelectedNodeId = null;
        }
        // Null rather than false because other nodes may still be selected, so the next
        // isSelectionExist call has to recompute.
        selectionExists = null;

        // Stores false instead of removing the key, so the node is not later re-read as selected
        // from the source.
        selectedNodeIds.put(nodeId, false);
    }

    @Nullable
    public String getSelectedNodeId(@NotNull ComponentContext componentContext) {
        if (lastSelectedNodeId == null) {
            if (componentContext == null) {
                throw new IllegalStateException("componentContext should not be null");
            }
            // The result is ignored. The single-result walk calls isSelectedNodeId on each visited
            // node, and the first selected node it reaches sets lastSelectedNodeId through
            // addSelectedNodeId.
            getSelectionFromSource(true, componentContext);
        }

        return lastSelectedNodeId;
    }

    /**
     * Returns a lazy view that walks the tree again on each iteration rather than a snapshot.
     */
    public Set<String> getSelectedNodeIds(@NotNull ComponentContext componentContext) {
        if (isSelectionExist(componentContext)) {
            return new SelectedNodeIdsSet(viewComponent.getTreeTableModel().getRoot(), componentContext);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * The source value is not touched; the clearedSelection flag hides it instead.
     */
    public void clearSelection() {
        // we should not clear selection from source
        clearedSelection = true;

        selectedNodeIds.clear();
        lastSelectedNodeId = null;
        selectionExists = false;
        recentlyCheckedObjects.clear();
        recentlyCheckedNodeIds.clear();
    }

    /**
     * Unlike clearSelection, this leaves clearedSelection off, so answers come from the source
     * again.
     */
    public void resetSelection() {
        clearedSelection = false;

        selectedNodeIds.clear();
        lastSelectedNodeId = null;
        selectionExists = null;
        recentlyCheckedObjects.clear();
        recentlyCheckedNodeIds.clear();
    }

    /**
     * Explicit entries and flags are dropped but the recently-checked maps are kept, so answers
     * come from recent checks and then from the source.
     */
    public void selectAll() {
        clearedSelection = false;
        selectionExists = null;
        selectedNodeIds.clear();
    }

    /**
     * Checks in order: the cached flag, any true explicit entry, then a non-null source value
     * together with a non-null getSelectedNodeId. A map that holds only false entries still falls
     * through to the source, and the answer is cached in selectionExists.
     */
    public boolean isSelectionExist(@NotNull ComponentContext componentContext) {
        boolean result = false;

        if (selectionExists != null) {
            result = selectionExists;
        } else {
            Set<Boolean> selectedValues = new HashSet<Boolean>(selectedNodeIds.values());
            if (selectedValues.contains(Boolean.TRUE)) {
                result = true;
            } else {
                Object value = viewComponent.getValueFromSource(componentContext);
                // getSelectedNodeId may run a full source walk, which also writes entries into
                // selectedNodeIds.
                if (value != null && getSelectedNodeId(componentContext) != null) {
                    result = true;
                }
            }
            selectionExists = result;
        }

        return result;
    }

    /**
     * Reaches the source only when there is no cached flag, the selection was not cleared and
     * there are no explicit entries. A map holding only false entries gives false without a source
     * lookup.
     */
    public boolean isSelectionExistInMemory(@NotNull ComponentContext componentContext) {
        boolean result = false;

        if (selectionExists != null) {
            result = selectionExists;
        } else if (clearedSelection) {
            result = false;
        } else if (!selectedNodeIds.isEmpty()) {
            Set<Boolean> selectedValues = new HashSet<Boolean>(selectedNodeIds.values());
            if (selectedValues.contains(Boolean.TRUE)) {
                result = true;
            }
        } else {
            result = isSelectionExist(componentContext);
        }

        return result;
    }

    /**
     * Priority order: a cached false, the recently checked data object, an explicit entry, the
     * cleared flag, and then the source value. Whatever the answer, it is written back as an
     * explicit entry.
     */
    public boolean isSelectedNodeId(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
        if (selectionExists != null && !selectionExists) {
            return false;
        }

        boolean result = false;

        TreeTableModel treeModel = viewComponent.getTableState().getTreeTableModel();
        Object node = treeModel.getNode(nodeId);

        boolean recentlyCheckedObject = false;

        if (node != null) {
            DataObject dObj = getDataObjectFromNode(node);

            Boolean isChecked = recentlyCheckedObjects.get(dObj);
            if (isChecked != null) {
                recentlyCheckedObject = true;
                result = isChecked;
            }
        }

        if (!recentlyCheckedObject) {
            Boolean isSelected = selectedNodeIds.get(nodeId);

            if (isSelected == null) {
                if (clearedSelection) {
                    result = false;
                } else if (node != null) {
                    boolean propertySelected = false;
                    // When a selected-list property is set, the node counts only if its object
                    // equals the property and its parent's object is in the source value. For
                    // example, if the property matches the node and the value contains the
                    // parent's object, the result is true.
                    Object property = viewComponent.getSelectedListProperty(componentContext);
                    if (property != null) {
                        Object object = viewComponent.getObjectFromModel(node);
                        if (property.equals(object)) {
                            propertySelected = true;
                        }
                    }

                    boolean dObjectSelected = false;

                    if (property == null ||  propertySelected) {

                        if (propertySelected) {
                            // This switches the source check to the parent row. If the node has no
                            // parent the result stays false.
                            node = treeModel.getParentNode(node);
                        }

                        if (node != null) {
                            Object value = viewComponent.getValueFromSource(componentContext);
                            if (value != null) {
                                Object object = viewComponent.getObjectFromModel(node);
                                // A Collection value is tested for membership, and any other value
                                // is tested with equals against the row object.
                                if (value instanceof Collection) {
                                    dObjectSelected = ((Collection) value).contains(object);
                                } else if (value.equals(object)) {
                                    dObjectSelected = true;
                                }
                            }
                        }
                    }

                    if (property != null) {
                        result = propertySelected && dObjectSelected;
                    } else {
                        result = dObjectSelected;
                    }

                }
            } else {
                result = isSelected;
            }
        }

        // Writing back makes repeated calls cheap but changes state. True moves lastSelectedNodeId
        // to this node, and false resets selectionExists to null.
        if (result) {
            addSelectedNodeId(nodeId);
        } else {
            removeSelectedNodeId(nodeId);
        }

        return result;
    }

    @Nullable
    public Object getSelectionFromSource(@NotNull ComponentContext componentContext) {
        // Single mode returns the first selected DataObject or null, and multi mode returns a list
        // of them.
        boolean onlyFirst = true;
        SelectionMode mode = getSelectionMode();

        switch (mode) {
            case single:
                onlyFirst = true;
                break;
            case multi:
                onlyFirst = false;
                break;
        }

        return getSelectionFromSource(onlyFirst, componentContext);
    }

    /**
     * Returns a DataObject when onlyFirst is set, otherwise an ArrayList of DataObjects, and null
     * when the model has no root.
     */
    @Nullable
    private Object getSelectionFromSource(boolean onlyFirst, @NotNull ComponentContext componentContext) {
        VCTreeTableState treeTableState = viewComponent.getTableState();
        TreeForTreeTableState treeState = treeTableState.getTreeState();
        TreeTableModel treeTableModel = viewComponent.getTreeTableModel();

        // Each pending check is copied under its row's DataObject and its explicit entry is
        // removed, so isSelectedNodeId finds it first. An id that is not in the model still loses
        // its explicit entry.
        for (Map.Entry<String, Boolean> entry : recentlyCheckedNodeIds.entrySet()) {
            String nodeId = entry.getKey();

            Object node = treeTableModel.getNode(nodeId);
            if (node != null) {
                DataObject rowObject = getDataObjectFromNode(node);

                if (rowObject != null) {
                    boolean checked = entry.getValue();
                    recentlyCheckedObjects.put(rowObject, checked);
                }
            }

            selectedNodeIds.remove(nodeId);
            if (nodeId.equals(lastSelectedNodeId) && Boolean.FALSE.equals(entry.getValue())) {
                lastSelectedNodeId = null;
            }
        }

        Object rootNode = treeTableModel.getRoot();
        if (rootNode == null) {
            return null;
        }

        // Shortcut: the last selected node's data object is returned without a walk, as long as it
        // still resolves.
        if (onlyFirst && lastSelectedNodeId != null) {
            Object node = treeTableModel.getNode(lastSelectedNodeId);
            if (node != null) {
                DataObject rowObject = getDataObjectFromNode(node);
                if (rowObject != null) {
                    return rowObject;
                }
            }
        }

        // Insertion order keeps the order in which nodes were found, and duplicates collapse, for
        // example sibling list nodes that map to the same parent object.
        Set<DataObject> selectedItems = new LinkedHashSet<DataObject>();

        // Each visited node is re-queued as a ParentNodeHolder, so its children are queued only
        // after every node already waiting, which gives level order.
        LinkedList<Object> queue = new LinkedList<Object>();
        queue.addLast(rootNode);

        int maxSearchDepth = treeTableState.getMaxSearchDepth();

        // breadth-first walk; a ParentNodeHolder marks a node whose children are still to be queued
        while (queue.peek() != null) {
            Object node = queue.poll();

            if (node instanceof ParentNodeHolder) {
                Object realNode = ((ParentNodeHolder) node).getParentNode();

                // Children are searched when the whole tree is to be searched, when the node is
                // expanded, or when its level is within maxSearchDepth.
                if (treeTableState.isInitSearchAllTree()
                        || treeState.isExpanded(treeTableModel.getUniqueId(realNode))
                        || treeTableModel.getLevel(realNode) <= maxSearchDepth) {
                    for (Object child : treeTableModel.getChildren(realNode, componentContext)) {
                        queue.addLast(child);
                    }
                }

            } else {
                String nodeId = treeTableModel.getUniqueId(node);
                boolean isSelected = isSelectedNodeId(nodeId, componentContext);
                if (isSelected) {
                    DataObject rowObject = getDataObjectFromNode(node);
                    if (rowObject != null) {
                        selectedItems.add(rowObject);
                        // Only a selected node that has a data object ends the walk early.
                        // Selected nodes without one are passed over.
                        if (onlyFirst) {
                            break;
                        }
                    }
                }
                queue.addLast(new ParentNodeHolder(node));
            }
        }

        if (onlyFirst) {
            if (selectedItems.isEmpty()) {
                return null;
            } else {
                return selectedItems.iterator().next();
            }
        } else {
            return new ArrayList<DataObject>(selectedItems);
        }
    }

    @Nullable
    private DataObject getDataObjectFromNode(@NotNull Object node) {
        DataObject rowObject = null;

        if (node instanceof ListTreeNode) {
            Object parentNode = viewComponent.getTreeTableModel().getParentNode(node);
            if (parentNode != null) {
                rowObject = viewComponent.getOriginalModel().getNodeDataObject(parentNode);
            }
        } else {
            rowObject = viewComponent.getOriginalModel().getNodeDataObject(node);
        }

        return rowObject;
    }

    /**
     * Only iteration works. size throws, so the inherited isEmpty and toArray, which rely on size,
     * also fail, while contains iterates and walks the tree.
     */
    private class SelectedNodeIdsSet extends AbstractSet<String> {
        private final ComponentContext componentContext;
        @Nullable
        private Object root;

        public SelectedNodeIdsSet(@Nullable Object root, @NotNull ComponentContext componentContext) {
            this.root = root;
            this.componentContext = componentContext;
        }

        public Iterator<String> iterator() {
            return new DynamicIterator();
        }

        public int size() {
            throw new UnsupportedOperationException("very expensive. I don't want to implement it");
        }

        private class DynamicIterator implements Iterator<String> {
            /**
             * These are read once when the iterator is created, so later changes to the state are
             * not seen by an iteration already in progress.
             */
            private VCTreeTableState treeTableState = viewComponent.getTableState();
            private TreeForTreeTableState treeState = treeTableState.getTreeState();
            private TreeTableModel treeTableModel = viewComponent.getTreeTableModel();
            private int maxSearchDepth = treeTableState.getMaxSearchDepth();

            /**
             * Ids found so far, in walk order; currentIndex points at the next one to hand out.
             */
            private List<String> selectedIds = new ArrayList<String>();
            private LinkedList<Object> queue = new LinkedList<Object>();
            private int currentIndex;

            public DynamicIterator() {
                if (root != null) {
                    queue.add(root);
                }
            }

            public boolean hasNext() {
                // In single mode the walk stops after the first selected id is found.
                if (!selectedIds.isEmpty() && (getSelectionMode() == SelectionMode.single)) {
                    return false;
                }
                getNextSelectedNode();

                return (selectedIds.size() > currentIndex);
            }

            /**
             * There is no bounds check, so hasNext must be called first to advance the walk.
             */
            public String next() {
                String obj = selectedIds.get(currentIndex);
                currentIndex++;
                return obj;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }


            // continues the breadth-first walk until the next selected node is found
            private void getNextSelectedNode() {
                // Advances the same breadth-first walk as getSelectionFromSource until one
                // selected node is found or the queue runs out, recording each visited node's
                // answer in selectedNodeIds.
                boolean foundSelectedNode = false;
                while (queue.peek() != null && !foundSelectedNode) {
                    Object node = queue.poll();

                    if (node instanceof ParentNodeHolder) {
                        Object realNode = ((ParentNodeHolder) node).getParentNode();

                        if (treeTableState.isInitSearchAllTree()
                                || treeState.isExpanded(treeTableModel.getUniqueId(realNode))
                                || treeTableModel.getLevel(realNode) <= maxSearchDepth) {
                            for (Object child : treeTableModel.getChildren(realNode, componentContext)) {
                                queue.addLast(child);
                            }
                        }

                    } else {
                        String nodeId = treeTableModel.getUniqueId(node);
                        boolean isSelected = isSelectedNodeId(nodeId, componentContext);
                        if (isSelected) {
                            selectedIds.add(nodeId);
                            selectedNodeIds.put(nodeId, true);
                            foundSelectedNode = true;
                        } else {
                            selectedNodeIds.put(nodeId, false);
                        }
                        queue.addLast(new ParentNodeHolder(node));
                    }
                }
            }
        }
    }

}
