/*
 * Wraps a TableModel and a TableSelectionModel so that a sorting layer can sit in front of the
 * model. Every query is passed on to the wrapped model unchanged. For sorting, each model row
 * becomes a ComparableRow that holds its model index. A ComparableRow gives the selection state
 * for the selector column and the model's sorting value for any other column. Both fields are set
 * once in the constructor and are read by the adapter and by its inner rows alike.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes every model query straight to the wrapped model with the same row index; this class
 * translates no row indexes itself.
 */
public class SortModelAdapter extends AbstractSortAdapter
{
    /**
     * The wrapped model. Each query method forwards to it, and ComparableRow reaches its sorting
     * values through getValueForSortingAt.
     */
    protected final TableModel model;
    /**
     * Only ComparableRow reads this, to give the selector column a sort value; no adapter method
     * consults it.
     */
    protected final TableSelectionModel selectionModel;

    /**
     * Both references are stored as given, so the adapter and its caller share the same model and
     * selection instances.
     */
    public SortModelAdapter(@NotNull final TableModel model,
                            @NotNull final TableSelectionModel selectionModel)
    {
        this.model = model;
        this.selectionModel = selectionModel;
    }

    /**
     * Returns the exact instance passed to the constructor, so callers can reach the model behind
     * the adapter.
     */
    @NotNull
    public TableModel getOriginalModel()
    {
        return model;
    }

    public boolean isSelectable(@NotNull final ComponentContext componentContext,
                                final int row)
    {
        return model.isSelectable(componentContext, row);
    }

    public boolean isDraggable(@NotNull final ComponentContext componentContext,
                               final int row)
    {
        return model.isDraggable(componentContext, row);
    }


    public boolean isCellDataReady(@NotNull final ComponentContext componentContext,
                                   final int row,
                                   final int column)
    {
        return model.isCellDataReady(componentContext, row, column);
    }

    /**
     * Unlike its neighbours, this method takes row, column, then context, and forwards them in
     * that same order.
     */
    public ProgressTracker getCellProgressTracker(final int row,
                                                  final int column,
                                                  @NotNull final ComponentContext componentContext)
    {
        return model.getCellProgressTracker(row, column, componentContext);
    }

    public String getCellProgressText(@NotNull final ComponentContext componentContext,
                                      final int row,
                                      final int column)
    {
        return model.getCellProgressText(componentContext, row, column);
    }

    @NotNull
    public String getDropDownLabel(@NotNull final ComponentContext componentContext,
                                   final int row)
    {
        return model.getDropDownLabel(componentContext, row);
    }

    public void refresh(@NotNull final ComponentContext componentContext)
    throws TableModelException
    {
        // Sort indexes are cleared before the model reloads, so they are gone even if refresh
        // throws.
        resetSortIndexes();
        model.refresh(componentContext);
    }

    /**
     * The count comes only from the wrapped model, so this adapter never adds or hides rows.
     */
    public int getRowCount(@NotNull final ComponentContext componentContext)
    {
        return model.getRowCount(componentContext);
    }

    /**
     * Unlike refresh, this leaves the sort indexes untouched.
     */
    public void reset()
    {
        model.reset();
    }

    @Nullable
    public Object getRowAt(final int row)
    {
        return model.getRowAt(row);
    }

    public int getRowIndexOf(@NotNull final Object rowObject)
    {
        return model.getRowIndexOf(rowObject);
    }

    public Object getValueAt(@NotNull final ComponentContext componentContext,
                             final int row,
                             final int column)
    {
        return model.getValueAt(componentContext, row, column);
    }

    /**
     * ComparableRow calls this method rather than the model directly. A subclass that overrides it
     * therefore changes the keys that sorting compares on every non-selector column.
     */
    public Object getValueForSortingAt(@NotNull final ComponentContext componentContext,
                                       final int row,
                                       final int column)
    {
        return model.getValueForSortingAt(componentContext, row, column);
    }

    public String getEmptyMessage(@NotNull final ComponentContext componentContext)
    {
        return model.getEmptyMessage(componentContext);
    }

    @NotNull
    public Set<String> getStyles(@NotNull final ComponentContext componentContext,
                                 final int rowIndex,
                                 final int column)
    {
        return model.getStyles(componentContext, rowIndex, column);
    }

    @Nullable
    public Object getTooltip(@NotNull final ComponentContext componentContext,
                             final int rowIndex,
                             final int column)
    {
        return model.getTooltip(componentContext, rowIndex, column);
    }

    @NotNull
    public List<?> getTopColumnElements()
    {
        return model.getTopColumnElements();
    }

    @NotNull
    public List<?> getChildColumnElements(@NotNull final Object columnElement)
    {
        return model.getChildColumnElements(columnElement);
    }

    @NotNull
    public Object getColumnElement(@NotNull final String id)
    {
        return model.getColumnElement(id);
    }

    @NotNull
    public String getColumnElementId(@NotNull final Object columnElement)
    {
        return model.getColumnElementId(columnElement);
    }

    @Nullable
    public Object getHeaderTooltip(@NotNull final ComponentContext componentContext,
                                   @NotNull final Object columnElement)
    {
        return model.getHeaderTooltip(componentContext, columnElement);
    }

    @Nullable
    public Object getHeader(@NotNull final ComponentContext componentContext,
                            @NotNull final Object columnElement)
    {
        return model.getHeader(componentContext, columnElement);
    }

    /**
     * Summary values are looked up by column alone, since a summary row has no row index.
     */
    public Object getSummaryRowValue(@NotNull ComponentContext componentContext, int column)
    {
        return model.getSummaryRowValue(componentContext, column);
    }

    public Object getSummaryRowTooltip(@NotNull ComponentContext componentContext, int column)
    {
        return model.getSummaryRowTooltip(componentContext, column);
    }

    /**
     * Rows are compared by their index in the wrapped model.
     */
    @NotNull
    protected ComparableItem createComparableRow(@NotNull final Integer index) {
        return new ComparableRow(index);
    }

    /**
     * Inner class, so it reads this adapter's selection model and its overridable
     * getValueForSortingAt.
     */
    protected class ComparableRow implements ComparableItem
    {
        /**
         * Fixed at construction. Value lookups use it directly as the wrapped model's row index.
         */
        protected final int rowIndex;

        protected ComparableRow(final int rowIndex)
        {
            this.rowIndex = rowIndex;
        }

        /**
         * Returns the key a row is sorted by in the given column. The selector column gets a
         * Boolean, and every other column gets the model's sorting value.
         */
        public Object getValueAt(@NotNull final ComponentContext componentContext,
                                 final int column)
        {
            // The selection column's value is the row's selection state
            if (column == TableState.SELECTOR_COLUMN_INDEX)
            {
                // Outside multi selection mode every row reports false, so all rows are equal on
                // this column.
                boolean selected = false;
                // Example: in multi mode with rows 2 and 5 selected, those two rows yield true and
                // every other row yields false. In any other mode the selection model's selected
                // indexes are never queried.
                if (selectionModel.getSelectionMode() == TableSelectionModel.SelectionMode.multi)
                {
                    selected = selectionModel.isSelectedIndex(rowIndex, componentContext);
                }
                // A Boolean, which SortComparator orders false before true.
                return selected;
            }
            // Uses the sorting value, which may differ from the displayed value.
            return getValueForSortingAt(componentContext, rowIndex, column);
        }
    }
}
