/*
 * Adapts TreeModel's Object-based methods to TreeNode instances by casting each node argument to
 * TreeNode and delegating to it. Any node given to these methods must therefore implement
 * TreeNode, or a ClassCastException is thrown. The class stays abstract, so the remaining
 * TreeModel methods come from BaseTreeModel or a subclass.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link TreeModel} that uses instances of {@link TreeNode}.
 */
public abstract class TreeNodeModel extends BaseTreeModel {

    //================================================================================
    // Overridden Methods
    //================================================================================
    @Override
    @Nullable public Object getParentNode(@NotNull Object node) {
        return ((TreeNode) node).getParent();
    }

    @Override
    @Nullable public List<?> getNodePath(@NotNull Object node) {
        // Walks up the parents, then reverses, so the path starts at the root and ends at the node
        // itself; for c under b under root a, it returns [a, b, c].
        List<TreeNode> pathList = new ArrayList<>();

        TreeNode treeNode = (TreeNode) node;
        do{
            pathList.add(treeNode);
            treeNode = treeNode.getParent();
        } while(treeNode != null);
        Collections.reverse(pathList);

        return pathList;
    }

    @Override
    @NotNull public String getUniqueId(@NotNull Object node) {
        return ((TreeNode) node).getUniqueId();
    }


    @Override
    @NotNull public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Text and tooltip are resolved with the locale taken from the component context.
        return ((TreeNode) node).getText(componentContext.getLocale());
    }


    @Override
    @Nullable public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return ((TreeNode) node).getTooltip(componentContext.getLocale());
    }


    @Override
    @NotNull public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return ((TreeNode) node).getChildren();
    }


    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        final TreeNode treeNode = (TreeNode) node;
        // Only asks whether the node allows children, not whether any child is visible; for
        // SimpleTreeNode this means the node has at least one child.
        return treeNode.allowsChildren(componentContext);
    }


    @Override
    @NotNull public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return ((TreeNode) node).getStyles();
    }

}
