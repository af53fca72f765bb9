/*
 * Presents a flat list of items as a tree table with one synthetic root. Items are identified by
 * the string form of their list index. Subclasses supply the list, look items up by index and
 * delete them. The two string constants act as the root node and an optional "add" row, and they
 * are told apart from real items by identity. The add row is placed first or last among the root's
 * children, depending on a constructor flag.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree table model for editors where the nodes in the list are identifiable by a simple index.
 */
public abstract class IndexedListTreeTableModel<T> extends SimplifiedAbstractTreeTableModel {
    private static final Log LOG = LogFactory.getLog(IndexedListTreeTableModel.class);

    /**
     * Sentinel object for the root. Every method compares nodes to it with ==, so only this exact
     * instance counts as the root.
     */
    private static final String ROOT_NODE = "rootNode";

    /**
     * Sentinel object for the optional "add" row. It is recognised by identity, like ROOT_NODE.
     */
    protected static final String ADD_NODE = "addNode";

    /**
     * Chooses whether the add row comes before or after the real items. It has no effect unless
     * hasAddNode is true.
     */
    private final boolean addNodeFirst;
    private final boolean hasAddNode;
    private final boolean allowDeletion;

    protected IndexedListTreeTableModel(@NotNull String[] columnNames, @NotNull I18n i18n, boolean hasAddNode, boolean allowDeletion, boolean addNodeFirst) {
        super(columnNames, i18n);
        this.hasAddNode = hasAddNode;
        this.allowDeletion = allowDeletion;
        this.addNodeFirst = addNodeFirst;
    }

    @Nullable
    @Override
    public Object getNode(@NotNull String uniqueId) {
        if (uniqueId.equals(ROOT_NODE))
            return ROOT_NODE;

        if (uniqueId.equals(ADD_NODE))
            return ADD_NODE;

        // Any id that is not one of the two sentinels must be a decimal index. Integer.valueOf
        // throws NumberFormatException for other text.
        Integer index = Integer.valueOf(uniqueId);
        return getNode(index.intValue());
    }

    @Nullable
    protected abstract T getNode(int index);

    @NotNull
    @Override
    public final String getUniqueId(@NotNull Object node) {
        // Identity checks mean that a different String equal to "rootNode" falls through and is
        // cast to T.
        if (node == ROOT_NODE)
            return ROOT_NODE;

        if (node == ADD_NODE)
            return ADD_NODE;

        T t = (T) node;
        // The inverse of getNode(String): an item's id is its index as text, for example index 3
        // gives "3".
        return String.valueOf(getNodeIndex(t));
    }

    protected abstract int getNodeIndex(@NotNull T node);

    @NotNull
    @Override
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // With hasAddNode and addNodeFirst both true and items [x, y], the result is [ADD_NODE, x,
        // y]. With addNodeFirst false it is [x, y, ADD_NODE].
        if (node == ROOT_NODE) {
            List<Object> kids = new ArrayList<Object>();
            if (hasAddNode && addNodeFirst) {
                kids.add(ADD_NODE);
            }

            kids.addAll(getRootChildren());
            if (hasAddNode && !addNodeFirst) {
                kids.add(ADD_NODE);
            }

            return kids;
        }

        // The tree is only two levels deep, so items and the add row have no children.
        return Collections.emptyList();
    }

    @NotNull
    protected abstract List<T> getRootChildren();

    @Override
    public T addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        throw new UnsupportedOperationException("addNode is not supported");
    }

    @Override
    public final boolean deleteNode(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
        // Only an out-of-range index is reported as a failure. A non-numeric id still throws
        // NumberFormatException to the caller.
        try {
            Integer index = Integer.valueOf(nodeId);
            deleteNode(index.intValue());
            return true;
        } catch (IndexOutOfBoundsException e) {
            LOG.error("failed to remove node: " + nodeId);
            return false;
        }
    }

    protected abstract void deleteNode(int index);

    @Override
    public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
    }

    @Override
    public int getLevel(@NotNull Object node) {
        // The root is level 0, and every item and the add row are level 1.
        if (node == ROOT_NODE)
            return 0;

        return 1;
    }

    @Override
    public boolean isDeletable(@NotNull Object node) {
        // The add row can never be deleted, even when deletion is allowed.
        return allowDeletion && !isAddNode(node);
    }

    @NotNull
    @Override
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return Collections.emptySet();
    }

    @Override
    public boolean isAddNode(@NotNull Object node) {
        return node == ADD_NODE;
    }

    @Nullable
    @Override
    public Object getParentNode(@NotNull Object node) {
        // The root has no parent, and every other node's parent is the root.
        if (node == ROOT_NODE)
            return null;

        return ROOT_NODE;
    }

    @Nullable
    @Override
    public Object getRoot() {
        return ROOT_NODE;
    }

    @Nullable
    @Override
    public List<?> getNodePath(@NotNull Object node) {
        // Paths are at most two long: [root] for the root, otherwise [root, node].
        if (node == ROOT_NODE)
            return Collections.singletonList(ROOT_NODE);

        List<Object> pathList = new ArrayList<Object>();
        pathList.add(ROOT_NODE);
        pathList.add(node);
        return pathList;
    }

    @NotNull
    @Override
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Text and tooltip both come from toString. The sentinels therefore show their constant
        // names unless a subclass overrides these methods.
        return node.toString();
    }

    @Nullable
    @Override
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node.toString();
    }

    @Override
    public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return node != ADD_NODE;
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Only the root reports children, which matches getChildren.
        return node == ROOT_NODE;
    }
}
