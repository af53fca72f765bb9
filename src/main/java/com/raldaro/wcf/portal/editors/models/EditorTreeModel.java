/*
 * A tree model for editors that keeps its nodes in a tree of SimpleTreeTableNode objects under a
 * single root, and finds any node from its unique id. Each child's id is its parent's id, then
 * SEPARATOR, then a suffix. Because of that rule, getDescendant can walk from the root to a node
 * by rebuilding each ancestor's id from the target id, rather than searching the whole tree.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableNodeModel;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of tree for use in the editors
 */
public abstract class EditorTreeModel extends TreeTableNodeModel {
    /**
     * Joins a parent's id to a child's suffix in every descendant id; getDescendant splits ids on
     * it.
     */
    public static final String SEPARATOR = "@|^";

    protected SimpleTreeTableNode root;

    /**
     * Create a new model with a root whose id and name are the specified id followed by "/"
     * @param id root node's id
     */
    protected EditorTreeModel(String id) {
        this(createRootNode(id));
    }

    private static SimpleTreeTableNode createRootNode(String id) {
        // For example, id "views" gives a root whose id and name are both "views/".
        String rootId = id + "/";
        return new SimpleTreeTableNode(rootId, rootId, false);
    }

    protected EditorTreeModel(SimpleTreeTableNode root) {
        this.root = root;
    }

    /**
     * Get the tree's root node
     *
     * @return root node
     */
    @Override
    @NotNull
    public final SimpleTreeNode getRoot() {
        return this.root;
    }

    @Nullable
    @Override
    public Object getNode(@NotNull String uniqueId) {
        // The root is handled here because getDescendant expects an id strictly longer than the
        // ancestor's id plus SEPARATOR.
        if (uniqueId.equals(this.root.getUniqueId()))
            return this.root;

        return getDescendant(uniqueId, this.root);
    }

    @Nullable
    public static Object getDescendant(@NotNull String uniqueId, @NotNull SimpleTreeNode ancestor) {
        // Walks down one level per SEPARATOR in the part of uniqueId after the ancestor's id. It
        // returns null as soon as a level's node is missing.
        assert (uniqueId.startsWith(ancestor.getUniqueId())) : "impossible for ancestor id=" + ancestor.getUniqueId() + " to have descendent id=" + uniqueId;

        SimpleTreeNode currentAncestor = ancestor;
        while (true) {
            // Drops the ancestor id and the separator after it. With ancestor "m/" and target
            // "m/"+SEP+"a"+SEP+"b", this leaves "a"+SEP+"b".
            String idSuffix = uniqueId.substring(currentAncestor.getUniqueId().length() + SEPARATOR.length());
            int separatorIdx = idSuffix.indexOf(SEPARATOR);
            if (separatorIdx == -1) {
                // With no separator left, the target is a direct child of currentAncestor, so it
                // is looked up by its full id.
                return currentAncestor.getChild(uniqueId);
            }

            // Rebuilds the next ancestor's id. In the example this is "m/"+SEP+"a", and the next
            // pass leaves only "b".
            String intermediateId = currentAncestor.getUniqueId() + SEPARATOR + idSuffix.substring(0, separatorIdx);
            SimpleTreeNode intermediateNode = currentAncestor.getChild(intermediateId);
            if (intermediateNode == null)
                return null;

            currentAncestor = intermediateNode;
        }
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return ((SimpleTreeNode) node).isSelectable();
    }
}
