/*
 * Wraps one model node inside a filtered tree, keeping its parent, a composed id and the shared
 * FilteredListNode root. On first request its children are built from the model's children,
 * skipping invisible ones when the model supports visibility. Each new child is also registered
 * with the root, so that the root's getSubNode can find descendants at any depth.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilteredWrapperNode {
    private final Object originalNode, parentNode;
    private final String uniqueId;
    private final FilteredListNode rootNode;
    private final TreeTableModel treeModel;
    /**
     * Built lazily and then cached; the same list object is returned on every later call.
     */
    private List<FilteredWrapperNode> children;

    public FilteredWrapperNode(@NotNull Object parentNode, @NotNull TreeTableModel treeModel, @NotNull String uniqueId, @NotNull Object originalNode, @NotNull FilteredListNode rootNode) {
        this.parentNode = parentNode;
        this.treeModel = treeModel;
        this.uniqueId = uniqueId;
        this.originalNode = originalNode;
        this.rootNode = rootNode;
    }

    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }

    public int getLevel() {
        // The parent is either the root list node or another wrapper, and the level is one more
        // than what the model reports for it.
        return treeModel.getLevel(parentNode) + 1;
    }

    @NotNull
    public Object getOriginalNode() {
        return originalNode;
    }


    public Object getParent() {
        return parentNode;
    }

    @NotNull
    public List<FilteredWrapperNode> getChildren(@NotNull ComponentContext componentContext) {
        if (children == null) {
            createMap(componentContext);
        }
        return children;
    }

    private void createMap(@NotNull ComponentContext componentContext) {
        children = new ArrayList<>();
        // Children come from the original model node; the wrapper's own state plays no part in
        // which children exist.
        List<?> kids = treeModel.getChildren(originalNode, componentContext);
        String parentId = uniqueId;
        boolean supportNodeVisibility = treeModel.isSupportVisibilityForNodes();
        for (Object child : kids) {
            boolean doWork = true;
            if (supportNodeVisibility) {
                if (!treeModel.isVisible(componentContext, child))
                    doWork = false;
            }
            if (doWork) {
                String childId = treeModel.getUniqueId(child);
                // The two ids are joined with no separator, and the prefix is this wrapper's own
                // unique id. For example, "p" and "c" give "pc".
                String newId = parentId + childId;
                // The new child is given this wrapper as its parent, so its level follows from
                // this wrapper's level.
                FilteredWrapperNode newNode = new FilteredWrapperNode(this, treeModel, newId, child, rootNode);
                children.add(newNode);
                // Without this registration the root could not resolve the child's id in
                // getSubNode.
                rootNode.registerSubNode(newNode);
            }
        }
    }
}
