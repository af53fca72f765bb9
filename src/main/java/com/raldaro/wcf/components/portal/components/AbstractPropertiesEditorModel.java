/*
 * Serves a two-level tree to a tree table: the string root at level 0, and beneath it the entries,
 * followed by the string addNode when hasAddNode is set. Rows are found by unique id. The two
 * marker strings are their own ids, and each entry's id is "n" followed by its identity hash code,
 * so getNode resolves an id by scanning the entries. Raising and lowering swap neighbours in the
 * entry list, and deletion removes from it only when allowDeletion is set. Subclasses create the
 * new entries in addNode.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flat tree of the entries a properties editor edits, one row each under a hidden root, with an
 * add row at the end when entries may be added. Entries may be moved, and deleted when allowed.
 *
 * @param <T> The kind of entries.
 */
public abstract class AbstractPropertiesEditorModel<T> extends SimplifiedAbstractTreeTableModel {
    /**
     * The root and add-row markers are plain strings, compared with equals, and each serves as its
     * own unique id.
     */
    private static final String ROOT = "root";
    private static final String ADD_NODE = "addNode";

    /** The entries, in the order shown. */
    protected List<T> objects = new ArrayList<T>();
    private final boolean hasAddNode;
    private final boolean allowDeletion;

    protected AbstractPropertiesEditorModel(@NotNull String[] columnNames, @Nullable I18n i18n, boolean hasAddNode, boolean allowDeletion) {
        super(columnNames, i18n);
        this.hasAddNode = hasAddNode;
        this.allowDeletion = allowDeletion;
    }

    /** Shows these entries; the list itself is not changed. */
    public void setData(@NotNull List<T> data) {
        // Copying means raising, lowering and deleting change only this model's order, which
        // getList then returns.
        objects = new ArrayList<T>(data);
    }

    /** The entries as edited. */
    @NotNull
    public List<T> getList() {
        return objects;
    }

    @Override
    @Nullable
    public abstract T addNode(@NotNull String parentId, @NotNull ComponentContext componentContext);

    public void refresh(@NotNull ComponentContext componentContext) {
        // the entries are held here
    }

    @NotNull
    public Object getRoot() {
        return ROOT;
    }

    @Nullable
    public Object getNode(@NotNull String uniqueId) {
        if (ROOT.equals(uniqueId) || ADD_NODE.equals(uniqueId)) {
            return uniqueId;
        }
        for (T object : objects) {
            // Ids come from getUniqueId, so an entry is found only while it is the same instance
            // that produced the id; an equal but distinct object gets another id.
            if (getUniqueId(object).equals(uniqueId)) {
                return object;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Object getParentNode(@NotNull Object node) {
        // Every node but the root hangs directly under the root, so the tree never goes deeper
        // than one level.
        return ROOT.equals(node) ? null : ROOT;
    }

    @Override
    @NotNull
    public List<?> getNodePath(@NotNull Object node) {
        return ROOT.equals(node) ? Collections.singletonList(node) : Arrays.asList(ROOT, node);
    }

    @Override
    @NotNull
    public String getUniqueId(@NotNull Object node) {
        // e.g. an entry whose identity hash code is 12345 gets the id n12345, while the markers
        // keep "root" and "addNode".
        return node instanceof String ? (String) node : "n" + System.identityHashCode(node);
    }

    @Override
    @NotNull
    public String getText(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Only the add row has text, and only when an I18n was given; every other node gets an
        // empty string.
        return ADD_NODE.equals(node) && i18n != null ? i18n.getString(componentContext.getLocale(), "addNode") : "";
    }

    @Override
    @Nullable
    public String getTooltip(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return null;
    }

    @Override
    @NotNull
    public List<?> getChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (!ROOT.equals(node)) {
            return Collections.emptyList();
        }
        // A fresh list on each call, so a caller that changes it leaves the entries untouched.
        List<Object> children = new ArrayList<Object>(objects);
        if (hasAddNode) {
            children.add(ADD_NODE);
        }
        return children;
    }

    @Override
    public boolean hasVisibleChildren(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return !getChildren(node, componentContext).isEmpty();
    }

    public int getLevel(@NotNull Object node) {
        return ROOT.equals(node) ? 0 : 1;
    }

    /** The entries are no tree nodes and have no styles of their own. */
    @Override
    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
        return Collections.emptySet();
    }

    @Override
    public boolean isAddNode(@NotNull Object node) {
        return ADD_NODE.equals(node);
    }

    @Override
    public boolean isDeletable(@NotNull Object node) {
        // contains also rules out the root and the add row, which are not in the entry list.
        return allowDeletion && objects.contains(node);
    }

    @Override
    public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext) {
        Object node = getNode(uniqueId);
        // An unknown id or an undeletable node returns false before anything is removed.
        return node != null && isDeletable(node) && objects.remove(node);
    }

    @Override
    public boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // indexOf is -1 for the markers and 0 for the first entry, so neither can be raised.
        return objects.indexOf(node) > 0;
    }

    @Override
    public boolean raiseNode(@NotNull Object node) {
        int index = objects.indexOf(node);
        // e.g. with entries [a, b, c], raising c finds index 2 and swaps it with 1, giving [a, c,
        // b].
        if (index <= 0) {
            return false;
        }
        Collections.swap(objects, index, index - 1);
        return true;
    }

    @Override
    public boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        int index = objects.indexOf(node);
        // With [a, b, c], size - 1 is 2, so only a and b can be lowered; the markers give -1 and
        // are refused.
        return index >= 0 && index < objects.size() - 1;
    }

    @Override
    public boolean lowerNode(@NotNull Object node) {
        int index = objects.indexOf(node);
        // Same bounds as isLowerable, checked again so a direct call cannot swap past the end.
        if (index < 0 || index >= objects.size() - 1) {
            return false;
        }
        Collections.swap(objects, index, index + 1);
        return true;
    }
}
