package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the TreeTableNode interface for the given tree hierarchy where child node can has only one parent node.
 * also by default every tree table node is also a tree node for the use in tree.
 * The class is as POJO, you should use synchronize in your own code.
 *
 */
public class SimpleTreeTableNode extends SimpleTreeNode implements TreeTableNode {
    /**
     * Level 0 for a root. It is stored rather than computed, so updateLevels must run whenever the
     * parent changes.
     */
    private int level = 0;
    /**
     * A parent node in the parent-children relation. In the overridden methods of the SimpleTreeNode class
     * this field keeps references to the parent's and child's tree table related object, not the basic tree object
     *
     */
    protected SimpleTreeTableNode birthParent;

    /**
     * constructor
     *
     * @param uniqueId   unique id for this node
     * @param text       text for this node to display
     * @param selectable describes whether this node can be visualized as 'selectable'
     */
    public SimpleTreeTableNode(@NotNull String uniqueId, @NotNull String text, boolean selectable) {
        super(uniqueId, text, selectable);
    }

    /**
     * constructor
     *
     * @param uniqueId   unique id for this node
     * @param text       text for this node to display
     * @param tooltip    tooltip text for this node
     * @param selectable describes whether this node can be visualized as 'selectable'
     */
    public SimpleTreeTableNode(@NotNull String uniqueId, @NotNull String text, @Nullable String tooltip, boolean selectable) {
        super(uniqueId, text, tooltip, selectable);
    }

    /**
     * constructor
     *
     * @param parent     parent of this node
     * @param uniqueId   unique id for this node
     * @param text       text for this node to display
     * @param tooltip    tooltip text for this node
     * @param selectable describes whether this node can be visualized as 'selectable'
     */
    public SimpleTreeTableNode(@Nullable SimpleTreeTableNode parent, @NotNull String uniqueId, @NotNull String text, @Nullable String tooltip, boolean selectable) {
        super(parent, uniqueId, text, tooltip, selectable);
        // Called after super so the level reflects the parent given here.
        updateLevels();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleTreeTableNode getParent() {
        // Assumes every parent is a SimpleTreeTableNode; a plain SimpleTreeNode parent throws
        // ClassCastException.
        return (SimpleTreeTableNode) super.getParent();
    }

    /**
     * @return actually parent node
     */
    public SimpleTreeTableNode getBirthParent() {
        return birthParent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addChild(SimpleTreeNode child) {
        super.addChild(child);
        // The child must be a SimpleTreeTableNode, or the cast throws after super.addChild has
        // already added it. birthParent is set only on the first add, so adding the node under
        // another parent keeps the first one.
        if (((SimpleTreeTableNode)child).birthParent == null) {
            ((SimpleTreeTableNode)child).birthParent = this;
        }
        ((SimpleTreeTableNode)child).updateLevels();
    }

    /**
     * Recomputes the whole subtree recursively. A subtree placed under a level-2 node gets level 3
     * at its root and 4 for its children.
     */
    private void updateLevels() {
        SimpleTreeTableNode parent = getParent();
        level = parent == null ? 0 : parent.level + 1;
        for (SimpleTreeNode aChild : childrenMap.values()) {
            ((SimpleTreeTableNode)aChild).updateLevels();
        }

    }

    @Override
    public int getLevel() {
        return level;
    }
}
