/*
 * Builds and caches the first level of a filtered tree from a set of node ids, wrapping each
 * visible model node in a FilteredWrapperNode. It also acts as the id index for the whole filtered
 * tree: wrappers created deeper down register themselves here through registerSubNode, so
 * getSubNode can find them. The children and allChildren maps are built together on first use,
 * either from getChildren or from getSubNode.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilteredListNode implements FilteredRootNode {
    private final Set<String> nodeOriginators;
    private final TreeTableModel treeModel;
    /**
     * Top-level wrappers only, keyed by their composed id; insertion order follows the iteration
     * order of nodeOriginators.
     */
    private Map<String, FilteredWrapperNode> children;
    /**
     * Every wrapper known so far, the top level plus all descendants registered after their
     * parent's children were built.
     */
    private Map<String, FilteredWrapperNode> allChildren;
    private final String uniqueId;

    public FilteredListNode(@NotNull String uniqueId, @NotNull Set<String> nodeOriginators, @NotNull TreeTableModel treeModel) {
        this.uniqueId = uniqueId;
        this.nodeOriginators = nodeOriginators;
        this.treeModel = treeModel;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    @NotNull
    public List<Object> getChildren(@NotNull ComponentContext componentContext) {
        if (children == null) {
            createMap(componentContext);
        }
        // A new list is returned on each call, so callers cannot change the cached map through it.
        return new ArrayList<>(children.values());
    }

    private void createMap(@NotNull ComponentContext componentContext) {
        children = new LinkedHashMap<>();
        allChildren = new LinkedHashMap<>();
        // When the model does not support visibility, every originator node is wrapped.
        boolean supportNodeVisibility = treeModel.isSupportVisibilityForNodes();
        for (String nodeId : nodeOriginators) {
            Object node = treeModel.getNode(nodeId);
            assert node != null;
            boolean doWork = true;
            if (supportNodeVisibility) {
                if (!treeModel.isVisible(componentContext, node))
                    doWork = false;
            }
            if (doWork) {
                // The root id and the node id are joined with a slash, so "root" and "n1" give
                // "root/n1".
                String newId = uniqueId + "/" + nodeId;
                // The list node is passed both as the parent and as the root, which makes these
                // wrappers top level.
                FilteredWrapperNode newNode = new FilteredWrapperNode(this, treeModel, newId, node, this);
                children.put(newId, newNode);
                allChildren.put(newId, newNode);
            }
        }
    }

    @Override
    @Nullable
    public FilteredWrapperNode getSubNode(@NotNull String nodeId) {
        if (children == null)
            createMap(ContextManager.getContext());
        // A descendant can be found only after its parent wrapper's getChildren has been called,
        // because that call is what registers it.
        return allChildren.get(nodeId);
    }

    public void registerSubNode(@NotNull FilteredWrapperNode node) {
        allChildren.put(node.getUniqueId(), node);
    }
}
