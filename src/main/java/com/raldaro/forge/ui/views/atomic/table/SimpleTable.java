/*
 * Adds row selection to the simple table. A single-selection model and a multi-selection model are
 * always built and registered as "propertyChanged" listeners on the container, while two flags
 * decide which of them appear in the client spec and row data. removeListeners detaches both
 * models again. Sorting is handed to a SortAction, and reviseFirstVisibleRow moves the window so
 * that a selected or checked row comes into view.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.views.atomic.SelectableItemProvider;
import com.raldaro.forge.ui.views.atomic.SingleListSelectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleTable extends BaseSimpleTable {

    @NotNull
    private SingleListSelectionModel singleSelectionModel;
    @NotNull
    private MultiListSelectionModel multiSelectionModel;

    private boolean singleSelectionEnabled;
    private boolean multipleSelectionEnabled;

    public SimpleTable(@NotNull final LargeTableSupport tableSupport, @NotNull final CellContainer container,
                       @NotNull final SelectableItemProvider itemProvider) {
        super(tableSupport, container);

        // The element type is the container type's first type argument, or OBJECT when it has
        // none; both models use it.
        final List<TypeArgument> typeArguments = getContainer().getType().getTypeArguments();
        final Type type = typeArguments.isEmpty() ? StandardType.OBJECT : typeArguments.get(0).getType();

        singleSelectionModel = new SingleListSelectionModel(type, itemProvider, false, false);
        singleSelectionModel.addListener("propertyChanged", container);

        multiSelectionModel = new MultiListSelectionModel(type);
        multiSelectionModel.addListener("propertyChanged", container);
    }

    @NotNull
    public SingleListSelectionModel getSingleSelectionModel() {
        return singleSelectionModel;
    }

    @NotNull
    public MultiListSelectionModel getMultiSelectionModel() {
        return multiSelectionModel;
    }

    @Override
    protected void renderSelectionPolicy(@NotNull final Map<String, Object> data) {
        // The two flags give four policies: both on is "both", only single is "single", only
        // multiple is "multiple", and neither is "none".
        if (singleSelectionEnabled) {
            if (multipleSelectionEnabled) {
                data.put("selectionPolicy", "both");
            } else {
                data.put("selectionPolicy", "single");
            }
        } else if (!multipleSelectionEnabled) {
            data.put("selectionPolicy", "none");
        } else {
            data.put("selectionPolicy", "multiple");
        }
    }

    private boolean isIndexVisible(@Nullable final Integer index) {
        // Null and -1 stand for no selection and are treated as not visible.
        if (index == null || index == -1 || !isRowVisible(index)) {
            return false;
        }
        return true;
    }

    @Override
    public void sort() {
        // Marks the container as sorting before the work starts; SortAction clears the flag when
        // its run ends.
        final SortComparator comparator = getTableSupport().createComparator();
        final SortAction action = new SortAction(this, container.getData(), comparator);
        container.setSorting(true);
        startSortProcess(action);
        // After the action is started, try to apply the new sort order.
        action.setDataIfReady();
    }

    @Override
    public void removeListeners() {
        singleSelectionModel.removeListener("propertyChanged", container);
        multiSelectionModel.removeListener("propertyChanged", container);
    }

    @Override
    protected boolean reviseFirstVisibleRow() {
        // The single selection wins. Only when it needs no move are the checked indexes tried, in
        // the order they were checked, stopping at the first hidden one.
        boolean result = false;
        if (singleSelectionEnabled) {
            final Integer selectedIndex = (Integer) singleSelectionModel.get("selectedIndex");
            result = reviseFirstVisibleRow(selectedIndex);
        }
        if (!result && multipleSelectionEnabled) {
            //noinspection unchecked
            final List<Integer> selectedIndexes = (List<Integer>) multiSelectionModel.get("checkedIndexes");
            assert selectedIndexes != null;
            for (final Integer index : selectedIndexes) {
                result = reviseFirstVisibleRow(index);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns true and sets firstVisibleRow to the index when it is a real row that isRowVisible
     * reports hidden. For example, with rows 0 to 19 showing and selectedIndex 40, firstVisibleRow
     * becomes 40.
     */
    public boolean reviseFirstVisibleRow(@Nullable final Integer index) {
        boolean result = false;
        if (index != null && index >= 0) {
            // We have an actual row index.
            if (!isIndexVisible(index)) {
                // The index is not visible. Move it into view.
                result = true;
                firstVisibleRow = index;
            }
        }
        return result;
    }

    @Override
    @NotNull
    protected Map<String, Object> createRowData(final int rowIndex, @NotNull final List<Map<String, Object>> cells,
                                                @Nullable final Object singleSelectionItem) {
        final Map<String, Object> rowData = super.createRowData(rowIndex, cells, singleSelectionItem);

        if (singleSelectionEnabled) {
            // selectedIndex is an Integer row index, so a row is selected when its index equals
            // it.
            rowData.put("selected", singleSelectionItem != null && rowIndex == (Integer) singleSelectionItem);
        }
        if (multipleSelectionEnabled) {
            rowData.put("checked", multiSelectionModel.isChecked(rowIndex));
        }
        final boolean rowDraggable = getTableSupport().getModel().isRowDraggable(rowIndex);
        // draggable is written only when true, so rows that cannot be dragged carry no such key.
        if (rowDraggable) {
            rowData.put("draggable", true);
        }
        return rowData;
    }

    @Nullable
    @Override
    protected Object getSingleSelectionItem() {
        if (singleSelectionEnabled) {
            return singleSelectionModel.get("selectedIndex");
        }
        return null;
    }

    @Override
    protected void renderSelectionOptions(@NotNull final Map<String, Object> data) {
        if (singleSelectionEnabled) {
            data.put("selectedIndex", singleSelectionModel.get("selectedIndex"));
        }
        // Checked indexes are sent only for the rows in the current window, only when rows are
        // cached, and only when the container is not showing its empty row. With
        // rowCurrentStartRange 20 and an effective count of 10, rows 20 to 29 are tested.
        if (cachedRowCount > 0) {
            if (multipleSelectionEnabled && !container.useEmptyRow()) {
                assert (firstVisibleColumn <= lastVisibleColumn) : "firstVisibleColumn <= lastVisibleColumn fails";
                final List<Integer> checkedIndexes = new ArrayList<Integer>();
                for (int i = rowCurrentStartRange; i < rowCurrentStartRange + getEffectiveRowCount(); i++) {
                    if (multiSelectionModel.isChecked(i)) {
                        checkedIndexes.add(i);
                    }
                }
                data.put("checkedIndexes", checkedIndexes);
            }
        }
    }

    public boolean isMultipleSelectionEnabled() {
        return multipleSelectionEnabled;
    }

    public boolean isSingleSelectionEnabled() {
        return singleSelectionEnabled;
    }

    public void setSingleSelection(final boolean enabled) {
        // Column info is queued for re-render only when the flag actually changes.
        if (singleSelectionEnabled != enabled) {
            singleSelectionEnabled = enabled;
            renderItems.add(RenderItem.renderColumnsInfo);
        }
    }

    public void setMultiSelection(final boolean enabled) {
        // Same rule as setSingleSelection: an unchanged flag queues nothing.
        if (multipleSelectionEnabled != enabled) {
            multipleSelectionEnabled = enabled;
            renderItems.add(RenderItem.renderColumnsInfo);
        }
    }
}
