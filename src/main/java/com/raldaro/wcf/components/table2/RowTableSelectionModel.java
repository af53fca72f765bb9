package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.DefaultTableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The row selection of a configured row table. Single or multiple selection follows the view's
 * flow (rowSelection or rowsSelection). Until the user selects or clears rows, the selection is
 * the one bound in the context (the view's value source), so a selection made elsewhere shows.
 */
public class RowTableSelectionModel extends DefaultTableSelectionModel {
    private final BaseRowTable viewComponent;
    private boolean selectAll;
    /** Set once the user selected or cleared rows, from when on the source is no longer read. */
    private boolean changedInMemory;

    public RowTableSelectionModel(@NotNull BaseRowTable viewComponent) {
        this.viewComponent = viewComponent;
    }

    @Override
    public SelectionMode getSelectionMode() {
        Boolean single = viewComponent.isSingleSelection();
        return single != null && single ? SelectionMode.single : SelectionMode.multi;
    }

    @Override
    public void setSelectionIndex(int index, @NotNull ComponentContext componentContext) {
        super.setSelectionMode(getSelectionMode());
        changedInMemory = true;
        selectAll = false;
        super.setSelectionIndex(index, componentContext);
    }

    @Override
    public void addSelectionIndex(int index) {
        super.setSelectionMode(getSelectionMode());
        changedInMemory = true;
        super.addSelectionIndex(index);
    }

    @Override
    public void removeSelectionIndex(int index, @NotNull ComponentContext componentContext) {
        changedInMemory = true;
        selectAll = false;
        super.removeSelectionIndex(index, componentContext);
    }

    @Override
    public void clearSelection() {
        changedInMemory = true;
        selectAll = false;
        super.clearSelection();
    }

    /** Forgets the rows chosen here, so that the selection bound in the context shows again. */
    @Override
    public void resetSelection() {
        super.clearSelection();
        changedInMemory = false;
        selectAll = false;
    }

    @Override
    public void selectAll() {
        changedInMemory = true;
        super.selectAll();
        selectAll = true;
    }

    public boolean isSelectAll(@NotNull ComponentContext componentContext) {
        return selectAll;
    }

    /** Whether rows are selected here, leaving the context's selection aside. */
    public boolean isSelectionExistInMemory(@NotNull ComponentContext componentContext) {
        return super.isSelectionExist(componentContext);
    }

    @Override
    public boolean isSelectedIndex(int index, @NotNull ComponentContext componentContext) {
        if (changedInMemory) {
            return super.isSelectedIndex(index, componentContext);
        }
        Object source = viewComponent.getValueFromSource(componentContext);
        if (source == null) {
            return false;
        }
        Object row = viewComponent.getTableState().getOriginalModel().getRowAt(index);
        return source instanceof Collection ? ((Collection<?>) source).contains(row) : source.equals(row);
    }

    @Override
    public boolean isSelectionExist(@NotNull ComponentContext componentContext) {
        if (changedInMemory) {
            return super.isSelectionExist(componentContext);
        }
        Object source = viewComponent.getValueFromSource(componentContext);
        return source instanceof Collection ? !((Collection<?>) source).isEmpty() : source != null;
    }

    /**
     * The selected row objects: the row (or null) for single selection, the list of rows for
     * multiple selection.
     */
    @Nullable
    public Object getSelectionFromSource(@NotNull ComponentContext componentContext) {
        TableModel model = viewComponent.getTableState().getOriginalModel();
        List<Object> rows = new ArrayList<Object>();
        for (Integer index : new TreeSet<Integer>(getSelectionIndexes(model.getRowCount(componentContext), componentContext))) {
            rows.add(model.getRowAt(index));
        }
        if (getSelectionMode() == SelectionMode.single) {
            return rows.isEmpty() ? null : rows.get(0);
        }
        return rows;
    }
}
