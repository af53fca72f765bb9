/*
 * Sorts a copy of the table data in its own work step: doWork fills sortedObjects, and execute
 * writes it into the container under the table's data access lock unless the action was cancelled.
 * onRunEnd unregisters the action and clears the container's sorting flag. setDataIfReady lets the
 * caller apply a result that is already finished.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;

public class SortAction extends FreeTableAction {

    private final SortComparator comparator;
    private final DataList<?> objects;
    // Set only once the sorting has completed.
    private DataList<?> sortedObjects;

    public SortAction(@NotNull final BaseSimpleTable table,
                      @NotNull final DataList<?> objects, @NotNull final SortComparator comparator) {
        super(table);
        this.objects = objects;
        this.comparator = comparator;
    }

    @Override
    public MutableObject execute(@NotNull final ExecutionEnvironment environment, @NotNull final Object[] frame) {
        final Lock lock = table.getDataAccessLock();
        lock.lock();
        try {
            final CellContainer container = table.getContainer();
            // The grouped change and the invalidation happen even when cancelled; only the data
            // write is skipped. This relies on doWork having set sortedObjects.
            container.addGroupedChange();
            container.invalidate();
            // Unless cancelled, apply the sorted data.
            if (!cancelled) {
                container.setData(sortedObjects, false);
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    @Override
    protected void onRunEnd() {
        super.onRunEnd();
        // Clears the sorting flag under the same lock that guards data access.
        table.removeSortProcess(this);
        final Lock lock = table.getDataAccessLock();
        lock.lock();
        try {
            final CellContainer container = table.getContainer();
            container.setSorting(false);
        } finally {
            lock.unlock();
        }
    }

    public void setDataIfReady() {
        // If sorting is already done, the data is applied here and resultUsed is set;
        // resultChecked is called either way.
        if (sortedObjects != null) {
            final CellContainer container = table.getContainer();
            container.setData(sortedObjects, false);
            container.addGroupedChange();
            resultUsed = true;
        }
        resultChecked();
    }

    @Override
    public void doWork() {
        sortedObjects = SortFunctions.sortData(objects, comparator);
    }

    @Override
    public String toString() {
        return "SortAction: " + table.getContainer().getPath();
    }
}
