package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for editor trees where the user is able to reposition items using the up and down arrows to
 * "raise" and "lower" nodes.
 * 
 * <p><strong>Important</strong>: The MoveableEditorTreeModel's nodes are assigned IDs
 * that are used to determine its parent (a child's ID is its parent's ID followed by
 * {@link #SEPARATOR} and a suffix).  Since these IDs are used internally, avoid changing
 * the IDs unless absolutely necessary to by updating all of the child nodes as well.   
 */
public abstract class MoveableEditorTreeModel extends EditorTreeModel {
    private static final Log LOG = LogFactory.getLog(MoveableEditorTreeModel.class);

    private final I18n i18n;
    private final SimplifiedColumnHandler columnHandler;

    /**
     * Create a model with a root derived from the specified id and uses the given column
     * headers
     *
     * @param id root node's id
     * @param columnNames Array of columnNames
     * @param i18n {@link I18n} instance, or <code>null</code> to use Portal's I18n
     */
    protected MoveableEditorTreeModel(@NotNull String id, @NotNull String[] columnNames, @Nullable I18n i18n) {
        super(id);

        // A null i18n falls back to the portal's Constants.I18N.
        this.i18n = (i18n != null) ? i18n : Constants.I18N;
        this.columnHandler = new SimplifiedColumnHandler(columnNames);
    }

    /**
     * Create a model with <code>root</code> as root, using the given column headers
     *
     * @param root Root node
     * @param columnNames Array of columnNames
     * @param i18n {@link I18n} instance, or <code>null</code> to use Portal's I18n
     */
    protected MoveableEditorTreeModel(@NotNull SimpleTreeTableNode root, @NotNull String[] columnNames, @Nullable I18n i18n) {
        super(root);

        this.i18n = (i18n != null) ? i18n : Constants.I18N;
        this.columnHandler = new SimplifiedColumnHandler(columnNames);
    }

    @NotNull
    @Override
    public List<?> getTopColumnElements() {
        return this.columnHandler.getTopColumnElements();
    }

    @NotNull
    @Override
    public List<?> getChildColumnElements(@NotNull Object columnElement) {
        return this.columnHandler.getChildColumnElements(columnElement);
    }

    @NotNull
    @Override
    public Object getColumnElement(@NotNull String id) {
        return this.columnHandler.getColumnElement(id);
    }

    @NotNull
    @Override
    public String getColumnElementId(@NotNull Object columnElement) {
        return this.columnHandler.getColumnElementId(columnElement);
    }

    @Nullable
    @Override
    public String getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        return null;
    }

    @Nullable
    @Override
    public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
        String text = this.columnHandler.getHeader(componentContext, columnElement);
        // Blank headers are returned unchanged. Any other header text is used as a key into i18n
        // for the context's locale.
        if (StringUtils.isNotBlank(text)) {
            assert (text != null);
            text = this.i18n.getString(componentContext.getLocale(), text);
        }

        return text;
    }

    @Override
    public int getLevel(@NotNull Object node) {
        // Every node of this model must be a SimpleTreeTableNode, or this cast throws
        // ClassCastException.
        return ((SimpleTreeTableNode) node).getLevel();
    }

    @Override
    public boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        // Objects that are not tree nodes can never be moved.
        if (!(node instanceof SimpleTreeNode)) {
            return false;
        }

        SimpleTreeNode parent = ((SimpleTreeNode) node).getParent();
        // A node without a parent (the root) can never be raised.
        if (parent == null) {
            return false;
        }

        List<? extends SimpleTreeNode> rootKids = parent.getChildren();
        // The first sibling cannot go higher. Matching uses equals, not identity.
        return !rootKids.get(0).equals(node);
    }

    @Override
    public boolean raiseNode(@NotNull Object o) {
        if (! (o instanceof SimpleTreeNode)) {
            return false;
        }

        SimpleTreeNode node = (SimpleTreeNode) o;
        // A false result from raise() is logged and passed back to the caller as false.
        if (! node.raise()) {
            LOG.error("failed to raise node, id= " + node.getUniqueId());
            return false;
        }

        return true;
    }

    @Override
    public boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext) {
        if (!(node instanceof SimpleTreeNode)) {
            return false;
        }

        SimpleTreeNode parent = ((SimpleTreeNode) node).getParent();
        if (parent == null) {
            return false;
        }

        List<? extends SimpleTreeNode> rootKids = parent.getChildren();
        int numKids = rootKids.size();

        // An add node in last position does not count as a sibling, so the item just above it is
        // treated as the last movable one.
        Object lastNode = rootKids.get(numKids - 1);
        if (isAddNode(lastNode) && numKids > 1) {
            lastNode = rootKids.get(numKids - 2);
        }

        return !lastNode.equals(node);
    }

    @Override
    public boolean lowerNode(@NotNull Object o) {
        if (! (o instanceof SimpleTreeNode))
            return false;

        SimpleTreeNode node = (SimpleTreeNode) o;
        // A false result from lower() is logged and passed back to the caller as false.
        if (!node.lower()) {
            LOG.error("failed to lower node, id= " + node.getUniqueId());
            return false;
        }

        return true;
    }

    @Override
    public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return null;
    }

    @Override
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // Sorting uses the same value as the displayed cell.
        return getValueAt(componentContext, node, column);
    }
}
