package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The tree state.
 */
public class TreeState {

    /**
     * A class used to describe the progressiveDisclosure state of an given node.
     */
    public static class ProgressiveDisclosureState {
        /**
         * Whenever TreePDSupport builds this, nodesToRender plus remaining equals the size of
         * visibleChildren. Remaining is 0 when all are shown.
         */
        private final int nodesToRender;
        private final int remaining;
        private final List<?> visibleChildren;

        public ProgressiveDisclosureState(int nodesToRender, int remaining, @NotNull List<?> visibleChildren) {
            this.nodesToRender = nodesToRender;
            this.remaining = remaining;
            this.visibleChildren = visibleChildren;
        }

        public int getNodesToRender(){
            return nodesToRender;
        }

        public int getRemaining() {
            return remaining;
        }

        public List<?> getVisibleChildren(){
            return visibleChildren;
        }
    }

    /**
     * Must be set before calling expandParents, any expand method, expandChildIfOnlyOne or
     * getPDState, all of which read it without a null check.
     */
    private TreeModel model;
    private boolean renderRoot;
    private TreeSelectionModel treeSelectedModel;
    private final TreePDSupport pdSupport;

    // Contains the ids of the nodes expanded.
    private final Set<String> expandedNodes = new HashSet<>();

    public TreeState(){
        // The default selection model is given this state. setTreeSelectedModel replaces it
        // entirely.
        treeSelectedModel = new DefaultTreeSelectionModel(this);
        pdSupport = new TreePDSupport();
    }

    public void setTreeSelectedModel(TreeSelectionModel treeSelectedModel){
        this.treeSelectedModel = treeSelectedModel;
    }

    @NotNull
    public TreeSelectionModel getTreeSelectedModel(){
        return treeSelectedModel;
    }

    public boolean isMultiSelection() {
        // False for both single and none.
        return treeSelectedModel.getSelectionMode() == TreeSelectionModel.SelectionMode.multi;
    }

    public void setMultiSelection(boolean multiSelection) {

        if (multiSelection){
            treeSelectedModel.setSelectionMode(TreeSelectionModel.SelectionMode.multi);
        } else {
            treeSelectedModel.setSelectionMode(TreeSelectionModel.SelectionMode.single);
        }
    }

    /**
     * Sets the {@link TreeModel} that this state is associated with.
     * @param model The model.
     */
    public void setModel(TreeModel model) {
        this.model = model;
    }


    /**
     * Sets whether the root of the tree should be rendered or not.
     * @param shouldRenderRoot Indicates whether the root of the tree should be rendered.
     * @return true if the state was changed; false, if the state did not change
     */
    public boolean setRenderRoot(boolean shouldRenderRoot) {
        boolean changeMade = false;
        if (renderRoot != shouldRenderRoot) {
            renderRoot = shouldRenderRoot;
            changeMade = true;
        }
        return changeMade;
    }

    public boolean isRenderRoot() {
        return renderRoot;
    }

    /**
     * Gets the {@link TreeModel} associated with this state.
     * @return The {@link TreeModel} associated with this state.
     */
    public TreeModel getModel() {
        return model;
    }

    /**
     * Gets an unmodifiable set of ids of the nodes expanded.
     * @return The ids.
     */
    public Set<String> getExpandedNodes() {
        // Read-only view of the live set, so later expansions and collapses show through it.
        return Collections.unmodifiableSet(expandedNodes);
    }

    /**
     * Sets the expanded nodes by their unique ids.
     * @param newExpandedNodes The expanded node ids.
     */
    public boolean setExpandedNodes(@NotNull Set<String> newExpandedNodes) {
        // Compares by content. An equal set reports no change and leaves the stored set untouched.
        // Otherwise the ids are copied, so later changes to the argument have no effect here.
        if (!expandedNodes.equals(newExpandedNodes)) {
            // changed; update and note that the state changed
            expandedNodes.clear();
            expandedNodes.addAll(newExpandedNodes);
            return true;
        } else {
            // no change was made, no need to update
            return false;
        }
    }

    /**
     * Unmarks a node as expanded.
     * @param nodeId The unique id of the node to unmark.
     * @return true if the state was changed (i.e. node was marked expanded and then unmarked);
     *         false if the state was not changed (i.e. node was not marked expanded)
     */
    public boolean unmarkNodeAsExpanded(@NotNull String nodeId) {
        boolean changeMade = false;
        if (isExpanded(nodeId)) {
            expandedNodes.remove(nodeId);
            changeMade = true;
        }
        return changeMade;
    }

    /**
     * Marks a node as being expanded.
     * @param nodeId The unique id of the node to mark.
     * @return true if the state was changed (i.e. node was not expanded);
     *         false if the state was not changed (i.e. node was already expanded)
     */
    public boolean markNodeAsExpanded(@NotNull String nodeId) {
        boolean changeMade = false;
        if (!isExpanded(nodeId)) {
            expandedNodes.add(nodeId);
            changeMade = true;
        }
        return changeMade;
    }

    /**
     * Returns whether the given node is expanded.
     * @param nodeId The unique id of the node to test.
     * @return true if the node is expanded; false, otherwise.
     */
    public boolean isExpanded(@NotNull String nodeId) {
        return expandedNodes.contains(nodeId);
    }

    /**
     * Expands the parent nodes of the given node.
     * @param node The node whose parents it is request that be expanded.
     * @return true if any parent node were expanded (i.e. the state has changed);
     *         false otherwise.
     */
    public boolean expandParents(@NotNull Object node) {
        boolean changeMade = false;
        // Every node on the returned path gets expanded, including the node itself when the path
        // contains it, as TreeNodeModel's does. A null path changes nothing.
        List<?> nodePath = model.getNodePath(node);
        if (nodePath != null) {
            for (Object aNode : nodePath) {
                String id = model.getUniqueId(aNode);
                if (!isExpanded(id)) {
                    // not expanded; expand it
                    expandedNodes.add(id);
                    changeMade = true;
                }
            }
        }
        return changeMade;
    }

    /**
     * Expand the entire tree by expanding all sub nodes of the root node.
     * @param componentContext The component context.
     * @return
     * true: Tree has at least on expanded node.
     * false: Tree is not expanded.
     */
    public boolean expandAllTree(@NotNull ComponentContext componentContext){
        boolean changeMade = false;
        Object root =  model.getRoot();
        // A null root means nothing is expanded and false is returned.
        if (root != null) {
            changeMade = expandAllSubNodes(root, componentContext);
        }
        return changeMade;
    }


    /**
     * expand a node and all of its sub nodes.
     * @param node The node wish to be expand all its sub nodes.
     * @param componentContext The component context.
     * @return true if at least one node is expanded.false otherwise.
     */
    public boolean expandAllSubNodes(@NotNull Object node, @NotNull ComponentContext componentContext){
        // Marks every node in the subtree, leaves included, whatever their visibility or
        // readiness. getChildren is called on every node, so the model must return an empty list
        // for leaves. Recursion goes as deep as the tree.
        boolean changeMade = false;
        String id = model.getUniqueId(node);
        if (!isExpanded(id)) {
            expandedNodes.add(id);
            changeMade = true;
        }
        Collection<?> children = model.getChildren(node, componentContext);

        for (Object o : children) {
            boolean result = expandAllSubNodes(o, componentContext);
            // Every child is still visited after a change is found; this only records whether any
            // node in the subtree changed.
            if (!changeMade) {
                changeMade = result;
            }
        }
        return changeMade;
    }

    /**
     * Expand a node and all of its sub node for a specific depth.
     * @param node The node.
     * @param depth The depth where it wish to expand all nodes to it.
     * @param componentContext The component context.
     * @return
     * true: At least on node is expanded.
     * false: Nothing is expanded.
     */
    public boolean expandSubNodes(@NotNull Object node, int depth, @NotNull ComponentContext componentContext) {
        boolean changeMade = false;
        String id = model.getUniqueId(node);
        if (!isExpanded(id)) {
            expandedNodes.add(id);
            changeMade = true;
        }

        // Depth 0 marks only this node, and depth 1 adds its children. Depth d therefore marks d +
        // 1 levels, and a negative depth behaves like 0.
        if (depth > 0) {
            Collection<?> children = model.getChildren(node, componentContext);

            for (Object o : children) {
                boolean result = expandSubNodes(o, depth - 1, componentContext);
                if (!changeMade) {
                    changeMade = result;
                }
            }
        }
        return changeMade;
    }

    /**
     * If there is only one visible child for the parentNode, mark it as expanded.
     * @param parentNode the nodeModel to look at.
     * @param componentContext
     * @return true if the only visible child was marked as expanded
     */
    public boolean expandChildIfOnlyOne(@NotNull Object parentNode, @NotNull ComponentContext componentContext) {
        //Don't expand if the children are unavailable.
        if (!model.areChildrenReady(parentNode, componentContext)) {
            return false;
        }
        // No visible children means there is no single child to expand.
        if (!model.hasVisibleChildren(parentNode, componentContext)) {
            return false;
        }
        final List<?> children = model.getChildren(parentNode, componentContext);
        final boolean supportVisibility = model.isSupportVisibilityForNodes();
        int visibleChildCount = 0;
        Object onlyVisibleChild = null;
        if (supportVisibility) {
            for (Object child : children) {
                if (model.isVisible(componentContext, child)) {
                    visibleChildCount++;
                    // A second visible child settles the answer, so the scan stops here.
                    if (visibleChildCount > 1) {
                        return false;
                    }
                    onlyVisibleChild = child;
                }
            }
        } else {
            // Without visibility support every child counts and onlyVisibleChild stays null. In
            // that case the first child in the list is used below.
            visibleChildCount = children.size();
        }
        boolean changeMade = false;

        if (visibleChildCount == 1) {
            Object child = onlyVisibleChild != null ? onlyVisibleChild : children.iterator().next();
            // The lone child is expanded only once its own children are ready; otherwise the state
            // is left unchanged.
            if (model.areChildrenReady(child, componentContext)) {
                String nodeId = model.getUniqueId(child);
                // expand the one child
                if (!isExpanded(nodeId)) {
                    expandedNodes.add(nodeId);
                    changeMade = true;
                }
            }
        }
        return changeMade;
    }


    /**
     * Clear any expanded nodes that were clicked; return whether the state has changed.
     * @return true if the state has changed; false otherwise.
     */
    public boolean collapseAll() {
        boolean changeMade = false;
        // Returns true only if at least one node was expanded before the call.
        if (!expandedNodes.isEmpty()) {
            expandedNodes.clear();
            changeMade = true;
        }
        return changeMade;
    }

    /**
     * Return the progressive disclosure state for this node.
     * @param node Node.
     * @return progressive disclosure state.
     */
    public ProgressiveDisclosureState getPDState(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return pdSupport.getPDState(node, componentContext, model);

    }

    /**
     * Reset state to its original value.
     */
    public void resetProgressiveDisclosureState() {
        // Clears every node's set count, so each node shows only its first set again.
        pdSupport.resetProgressiveDisclosureState();
    }


    public void setProgressiveDisclosureMode(boolean mode) {
        pdSupport.setProgDisclosureMode(mode);
    }


    public void setProgressiveDisclosureSetSize(int size){
        // Default set size, used only for nodes where the model returns null from
        // getProgressiveDisclosureSetSize.
        pdSupport.setPdSetSize(size);
    }


    public boolean isProgressiveDisclosureMode(){
        return pdSupport.isProgDisclosureMode();
    }


    public TreePDSupport getPdSupport(){
        return pdSupport;
    }


    /**
     * Increase the number of progressively disclosed sets for the node.
     *
     * @param nodeId item whose progressive disclosure count is increased.
     */
    void updateProgressiveDisclosurerState(@NotNull String nodeId) {
        // Each call adds one more set for this node, taking effect on the next getPDState.
        pdSupport.updateProgressiveDisclosurerState(nodeId);
    }
}
