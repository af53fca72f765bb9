package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of an AbstractTreeComponentModel. Children are filled in through expand, and the level is
 * the depth from the root.
 */
public abstract class TreeComponentNode {


    @NotNull
    protected final AbstractTreeComponentModel treeModel;
    @Nullable
    protected final TreeComponentNode parentNode;
    /**
     * Not set by this class. A subclass must assign it before equals, hashCode or getUniqueId are
     * used, or they throw NullPointerException.
     */
    protected String uniqueId;
    private int level;
    private final List<TreeComponentNode> children = new ArrayList<TreeComponentNode>();


    /**
     * Creates tree node.
     *
     * @param treeModel tree config tree model for which will be added new tree node
     * @param parentNode parent node
     */
    protected TreeComponentNode(@NotNull AbstractTreeComponentModel treeModel,
                                @Nullable TreeComponentNode parentNode) {
        this.parentNode = parentNode;
        this.treeModel = treeModel;
        if (parentNode != null) {
            // Root is level 0, its child is level 1, and a grandchild is level 2.
            this.level = parentNode.level + 1;
        } else {
            this.level = 0;
        }
    }


    /**
     * Gets level starting from 0 (root node)
     *
     * @return level in tree
     */
    public int getLevel() {
        return level;
    }

    /**
     * Equality and hash use only uniqueId, so two nodes of different subclasses with the same id
     * are equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof TreeComponentNode)) {
            return false;
        }

        TreeComponentNode that = (TreeComponentNode)o;
        if (!uniqueId.equals(that.uniqueId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    /**
     * Gets unique ID for current node in scope of one treeComponentModel
     *
     * @return uId
     */
    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }


    /**
     * Gets children of current node.
     *
     * @param componentContext current context
     *
     * @return list of children
     */
    @NotNull
    public List<TreeComponentNode> getChildren(@NotNull ComponentContext componentContext) {
        // expand runs on every call. The returned list is this node's own list, so changes to it
        // change the tree.
        expand(componentContext);
        return children;
    }

    /**
     * Gets parent node (may be null)
     *
     * @return parent node (may be null)
     */
    @Nullable
    public TreeComponentNode getParentNode() {
        return parentNode;
    }


    /**
     * Adds chil node
     *
     * @param childNode child node
     */
    protected void addChildNode(@NotNull TreeComponentNode childNode) {
        children.add(childNode);
    }

    /**
     * Checks that current node has children (returns boolean value instead of exact length)
     *
     * @return true if passed node has children
     */
    protected boolean hasChildren() {
        return !children.isEmpty();
    }


    /**
     * Detects cycle - look for all parents
     *
     * @param testDataObject dataObject which should be tested for cycle
     *
     * @return true if current node belongs to cycle with passed Object
     */
    public boolean isCycle(@NotNull DataObject testDataObject) {
        // Only ancestors are compared, not this node. Ancestors whose object is not a DataObject,
        // such as list nodes, are skipped.
        String myId = testDataObject.getUniqueId();
        TreeComponentNode node = getParentNode();
        while (node != null) {
            Object o = node.getObject();
            if ((o instanceof DataObject) && (myId.equals(((DataObject)o).getUniqueId()))) {
                return true;
            }
            node = node.getParentNode();
        }
        // no cycle
        return false;
    }



    /**
     * Expands children
     *
     * @param componentContext component context
     */
    protected abstract void expand(@NotNull ComponentContext componentContext);


    /**
     * Depending on treeComponentModel and node does current node has children
     *
     * @param componentContext current context
     *
     * @return true if current node allows children
     */
    public abstract boolean allowsChildren(@NotNull ComponentContext componentContext);


    /**
     * For each tree node exist some "related" object.
     *
     * For ListTreeNode this value is Object List
     * For DataObjectTreeNode returns DataObject related with node
     *
     * @return Object related with node
     */
    @NotNull
    public abstract Object getObject();


    /**
     * Clears tree node.
     */
    public void clear() {
        // Removes every descendant from the model's allNodes index, depth first. This node's own
        // entry stays there.
        for (TreeComponentNode node: children) {
            treeModel.allNodes.remove(node.getUniqueId());
            node.clear();
        }
        children.clear();
    }

}
