package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.table.NestedColumnTableModel;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A model for a tree. This model should be used with a tree to display the
 * tree nodes and the values of their table cells.
 */
public interface TreeTableModel extends TreeModel, NestedColumnTableModel {
    /**
     * resets the model to make it ready to reloading data from the model
     */
    void reset();

    /**
     * Get the value of a cell in the table
     *
     * @param componentContext the component context object
     * @param node    the node of the tree
     * @param columnIndex  the column of the table
     * @return the Object to be rendered
     */
    @Nullable
    Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int columnIndex);

    /**
     * Per-cell tooltip, or null for none.
     */
    @Nullable
    Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int columnIndex);

    /**
     * Readiness of a single cell. The tracker and progress text below may be null.
     */
    boolean isCellDataReady(@NotNull ComponentContext componentContext, @NotNull Object node, int columnIndex);

    @Nullable
    ProgressTracker getCellProgressTracker(@NotNull Object node, int columnIndex);

    @Nullable
    String getCellProgressText(@NotNull ComponentContext componentContext, @NotNull Object node, int columnIndex);


    /**
     * get the level of the node in the tree
     * @param node the node
     * @return the level of the node in the tree hierarchy
     */
    int getLevel(@NotNull Object node);

    /**
     * gets the parent node of the specified node
     * @param node the node to get the parent of
     * @return the parent node or null if there is no parent
     */
    @Override
    @Nullable
    Object getParentNode(@NotNull Object node);

    /**
     * return true if this node can be deleted
     * @param node the node to delete
     * @return true if the node can be deleted by the user
     */
    boolean isDeletable(@NotNull Object node);

    /**
     * Delete the specified node
     * @param nodeId        the id of the node to delete
     * @param actionContext the w4g form context
     * @return true if the node was deleted
     */
    boolean deleteNode(@NotNull String nodeId, @NotNull ComponentContext actionContext);

    /**
     * Is the node under the mouse control able to be moved up?
     * @param node            the node to check
     * @param componentContext the component context
     */
    boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext);

    /**
     * Move the current node up
     * @param selectedNode the node under the mouse
     * @return true if the node was moved
     */
    boolean raiseNode(@NotNull Object selectedNode);

    /**
     * Is the node under the mouse control able to be moved down?
     * @param node            the node to check
     * @param componentContext the component context
     * @return true if the node can be moved down
     */
    boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext);

    /**
     * Move the current node down
     * @param selectedNode the node under the mouse
     * @return true if the node was moved
     */
    boolean lowerNode(@NotNull Object selectedNode);

    /**
     * Get the empty message to render when there is no data to render
     *
     * @param componentContext the componentContext
     * @return returns the string to display in the cell
     */
    @Nullable
    String getEmptyMessage(@NotNull ComponentContext componentContext);

    /**
     * Get the value that can be sorted
     *
     * @param componentContext the componentContext
     * @param node    the node to sort for
     * @param column  the column to sort
     * @return return an object or string (string recommended) that will be used for sorting
     */
    @Nullable
    Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, @SuppressWarnings("SameParameterValue") int column);


    /**
     * Get the CSS Style to render this cell in
     *
     * @param componentContext the componentContext object
     * @param node             the node at the given location
     * @param column       the column at the given location
     * @return the CSS Style for the cell 
     */
    @NotNull
    Set<String> getStyles(@NotNull ComponentContext componentContext, @NotNull Object node, int column);


    /**
     * Label for the node in a dropdown. It must not be null.
     */
    @NotNull
    String getDropDownLabel(@NotNull ComponentContext componentContext, @NotNull Object node);
}
