/*
 * A mutable, in-memory tree node that holds its children by unique id and keeps them in insertion
 * order, which is their display order. Reordering methods (sortChildren, raise, lower) copy the
 * current children into a list, change the list, then rebuild the map through setChildren.
 * getChildren always hands out a read-only snapshot, so callers cannot change the map directly.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleTreeNode implements TreeNode {
    private final String uniqueId;
    private final String text;
    private final String tooltip;
    private final boolean selectable;
    /**
     * Set by the five-argument constructor or by addChild; null for a root, in which case raise
     * and lower return false.
     */
    private SimpleTreeNode legalParent;

    /**
     * A child added with an id already present replaces the earlier child but keeps that child's
     * original position.
     */
    protected final LinkedHashMap<String, SimpleTreeNode> childrenMap = new LinkedHashMap<>();

    public SimpleTreeNode(@NotNull String uniqueId, @NotNull String text, boolean selectable) {
        this(uniqueId, text, null, selectable);
    }

    public SimpleTreeNode(@NotNull String uniqueId, @NotNull String text, @Nullable String tooltip,
            boolean selectable) {
        this(null, uniqueId, text, tooltip, selectable);
    }

    /**
     * Only records the parent; the node does not appear in the parent's getChildren until addChild
     * is called on that parent.
     */
    public SimpleTreeNode(@Nullable SimpleTreeNode parent, @NotNull String uniqueId, @NotNull String text,
            @Nullable String tooltip, boolean selectable) {
        legalParent = parent;
        this.uniqueId = uniqueId;
        this.text = text;
        this.selectable = selectable;
        this.tooltip = tooltip;
    }

    @Override
    public SimpleTreeNode getParent() {
        return legalParent;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale) {
        return text;
    }

    @Override
    public String getTooltip(@NotNull Locale locale) {
        // The locale is ignored, and a null tooltip falls back to the text.
        return tooltip == null ? text : tooltip;
    }

    /**
     * Collections.sort is stable, so children the comparator ranks equal keep their current
     * relative order.
     */
    public void sortChildren(Comparator<SimpleTreeNode> comparator) {
        final List<SimpleTreeNode> list = new ArrayList<>(childrenMap.values());
        Collections.sort(list, comparator);

        setChildren(list);
    }

    /**
     * Clearing first makes the map order follow the list; each addChild also points the node's
     * parent at this node.
     */
    protected void setChildren(List<SimpleTreeNode> list) {
        clear();
        for (SimpleTreeNode node : list) {
            addChild(node);
        }
    }

    /**
     * Compares by identity within the parent's children; for children [a, b, c], calling raise on
     * c gives [a, c, b], while calling it on a, or on a node the parent never added, returns
     * false.
     */
    public boolean raise() {
        if (legalParent == null) {
            return false;
        }

        final List<SimpleTreeNode> list = new ArrayList<>(legalParent.getChildren());

        for (int i = 1; i < list.size(); i++) {
            SimpleTreeNode node = list.get(i);
            if (node == this) {
                SimpleTreeNode prevNode = list.get(i - 1);
                list.set(i, prevNode);
                list.set(i - 1, node);

                legalParent.setChildren(list);
                return true;
            }
        }

        return false;
    }

    public boolean lower() {
        if (legalParent == null) {
            return false;
        }

        final List<SimpleTreeNode> list = new ArrayList<>(legalParent.getChildren());

        // The loop stops before the last index, so the last child cannot move down; for [a, b, c],
        // calling lower on a gives [b, a, c].
        for (int i = 0; i < list.size() - 1; i++) {
            SimpleTreeNode node = list.get(i);
            if (node == this) {
                SimpleTreeNode nextNode = list.get(i + 1);
                list.set(i, nextNode);
                list.set(i + 1, node);

                legalParent.setChildren(list);
                return true;
            }
        }

        return false;
    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    @NotNull
    public List<? extends SimpleTreeNode> getChildren() {
        final ArrayList<SimpleTreeNode> list = new ArrayList<>(childrenMap.values());
        return Collections.unmodifiableList(list);
    }

    @Override
    public boolean allowsChildren(@NotNull ComponentContext componentContext) {
        // The context is ignored; this is true only while at least one child is currently added.
        return !childrenMap.isEmpty();
    }

    @Override
    @NotNull
    public Set<String> getStyles() {
        return Collections.emptySet();
    }

    public SimpleTreeNode getChild(String id) {
        return childrenMap.get(id);
    }

    /** Returns the node of an id among the nodes below this one, or <code>null</code>. */
    @Nullable
    public SimpleTreeNode getDescendant(@NotNull String uniqueId) {
        // A depth-first, pre-order search that returns the first match; this node's own id is
        // never checked.
        for (SimpleTreeNode child : getChildren()) {
            if (child.getUniqueId().equals(uniqueId)) {
                return child;
            }
            SimpleTreeNode found = child.getDescendant(uniqueId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public SimpleTreeNode removeChild(String id) {
        return childrenMap.remove(id);
    }

    public void addChild(SimpleTreeNode child) {
        childrenMap.put(child.uniqueId, child);
        child.legalParent = this;
    }

    public void clear() {
        childrenMap.clear();
    }
}
