/*
 * Builds a table tree over the list it is given. Each refresh clears the root, adds one entry row
 * for each value in list order, and adds a single add row last. addNode inserts an empty entry
 * just before that add row, and deleteNode removes a row straight from the root. Entry values are
 * edited on the nodes through setNodeValue.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of the static list editor: one row an entry of the list, with its add and delete icons
 * and its value, and a last row that adds an entry. Entries are moved up and down in place.
 */
public class StaticListTreeModel extends MoveableEditorTreeModel {
    /**
     * Column 0 is the entry's text, column 1 is always blank, and column 2 holds its value;
     * getValueAt switches on these three positions.
     */
    private static final String[] COLUMN_NAMES = {"name", "", "value"};
    private static final String ADD_NODE_SUFFIX = "addNode";

    private final List<Object> values;
    /**
     * Counter behind the entry ids; refresh resets it to 0 and createNode takes the next number,
     * so an added entry continues past the ids of the last refresh instead of reusing one.
     */
    private int nextIndex;

    public StaticListTreeModel(@NotNull List<Object> values) {
        super(new SimpleTreeTableNode("slm/", "slm/", false), COLUMN_NAMES, null);
        this.values = values;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        // Clearing first lets refresh run any number of times without stacking duplicate rows.
        root.clear();
        nextIndex = 0;
        Locale locale = componentContext.getLocale();
        for (Object value : values) {
            root.addChild(createNode(value, locale));
        }
        // The add row's id ends with ADD_NODE_SUFFIX, which is how addNode finds it to move it
        // back to the end.
        root.addChild(new StaticTypeTreeNode(root.getUniqueId() + SEPARATOR + ADD_NODE_SUFFIX,
                Constants.I18N.getString(locale, "addTitle", Constants.I18N.getString(locale, "entry")), null, true));
    }

    private StaticTypeTreeNode createNode(Object value, Locale locale) {
        // With two values, refresh yields ids slm/ + SEPARATOR + entry0 and entry1, and a
        // following addNode yields entry2.
        int index = nextIndex++;
        return new StaticTypeTreeNode(root.getUniqueId() + SEPARATOR + "entry" + index,
                Constants.I18N.getString(locale, "entry"), value, false);
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        StaticTypeTreeNode treeNode = (StaticTypeTreeNode) node;
        switch (column) {
            case 0:
                return treeNode.getText(componentContext.getLocale());
            case 1:
                return "";
            case 2:
                Object value = treeNode.getValue();
                // A null value is shown as an empty string.
                return value == null ? "" : value;
            default:
                throw new IllegalArgumentException("invalid column index: " + column);
        }
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return null;
    }

    /** Sets the value of the entry with the given id. */
    public void setNodeValue(@NotNull String nodeId, @Nullable Object value) {
        Object node = getNode(nodeId);
        // An id that resolves to no list row is ignored.
        if (node instanceof StaticTypeTreeNode) {
            ((StaticTypeTreeNode) node).setValue(value);
        }
    }

    @Override
    public boolean isAddNode(@NotNull Object node) {
        return node instanceof StaticTypeTreeNode && ((StaticTypeTreeNode) node).isAddNode();
    }

    @Override
    public boolean isDeletable(@NotNull Object node) {
        // Every entry row may be deleted; only the add row may not.
        return node instanceof StaticTypeTreeNode && !isAddNode(node);
    }

    @Override
    @Nullable
    public Object addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
        // Taking the add row out and adding it back after the new entry keeps it last; if it is
        // absent, the entry simply goes at the end.
        SimpleTreeNode addNode = root.removeChild(root.getUniqueId() + SEPARATOR + ADD_NODE_SUFFIX);
        StaticTypeTreeNode node = createNode(null, componentContext.getLocale());
        root.addChild(node);
        if (addNode != null) {
            root.addChild(addNode);
        }
        return node;
    }

    @Override
    public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext) {
        // True only when the root had a direct child with this id.
        return root.removeChild(uniqueId) != null;
    }
}
