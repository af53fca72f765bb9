/*
 * Server-side table widget that turns a list of row objects into a dense index-to-row map, builds
 * one cell view per row and column through closures in the column configuration, and turns client
 * actions (select, check, click, drag, drop, cell edit) into emitted events. Property writes come
 * in through setImpl under the table's data-access lock. Most of them only store a pending value
 * and a flag in tableChanges or the inherited changes set. processChanges later applies those
 * values in a fixed order: selection-model setup, then scroll-to-row, then selected and checked
 * rows. Selection models report back through handleEvent, which re-renders the selection and emits
 * rowSelected or rowsChecked.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.atomic.SelectableItemProvider;
import com.raldaro.forge.ui.views.atomic.SingleListSelectionModel;
import com.raldaro.forge.ui.views.custom.BaseCustomView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LargeTable extends GridWidget<SimpleTable> implements TableModel, SelectableItemProvider {

    private static final Log LOG = LogFactory.getLog(LargeTable.class);

    /** keeps the indices and item together */
    BidiMap rows = new DualHashBidiMap();

    /**
     * Copy of the last list given to setData, kept as it was passed, including nulls and
     * duplicates. It is compared against new input to decide whether the row map must be rebuilt.
     * Null until the first setData.
     */
    @Nullable
    private DataList<?> originalRows;
    /**
     * Taken from the row list when it is TimeAware, otherwise null. It is handed to the
     * multi-selection model together with the row map.
     */
    @Nullable
    private TimeRange originalTimeRange;

    /**
     * Either the closure is set and invoked per row, or the constant holds its one-time result.
     * When both are null, every row counts as selectable while single selection is enabled.
     */
    private Function rowSelectableClosure;
    private Boolean rowSelectableStatic;

    /**
     * Same scheme as the selectable rule. Setting the property resets the constant to false, but
     * before any set the constant is null, which means every row is checkable.
     */
    private Function rowCheckableClosure;
    private Boolean rowCheckableStatic;

    /**
     * Pending values written by setImpl. processChanges applies them and sets them back to null,
     * so null means "no change requested".
     */
    private Boolean tmpInitAutoSelection;
    private Boolean tmpSingleSelectionEnabled;

    /**
     * Captured by setupCurrentCellEditor so that handleEvent can report which row the edited value
     * belongs to.
     */
    private Object currentCellEditorObject; // used when single cell editing
    private int currentCellEditorRowIndex; // used when single cell editing

    /**
     * A null constant with no closure means no row is draggable.
     */
    private Function rowDraggableClosure;
    private Boolean rowDraggableStatic;

    /**
     * A closure is evaluated per drag in allowDrop, otherwise the constant decides. Both are also
     * read by isDroppable.
     */
    private Function allowDropClosure;
    private Boolean allowDropStatic;

    /**
     * Pending multi-selection switch. It is applied and reset to null in processChanges under
     * initSelection.
     */
    private Boolean tmpMultiSelectionEnabled;

    /**
     * Table-specific pending work, kept apart from the inherited changes set. processChanges
     * consumes each flag with remove.
     */
    private enum TableChanges {
        changeSelection, initSelection, makeRowVisible
    }

    private final EnumSet<TableChanges> tableChanges = EnumSet.noneOf(TableChanges.class);

    /**
     * NULL_VALUE marks "nothing pending", so a pending null selection can still be told apart from
     * no request at all.
     */
    private Object tmpSelectionRow = NULL_VALUE; // used when trying to set the selection
    private Object tmpCheckedRows = NULL_VALUE; // used when trying to set the checked rows
    /**
     * scrollToRow only ever stores a non-null row here. processChanges resets it to NULL_VALUE
     * after use.
     */
    private Object tmpVisibleRow; // used when trying to set the visible row
    /**
     * Cleared while a client-originated selection or check is applied, so handleEvent does not
     * scroll to a row the user just clicked.
     */
    private boolean makeSelectionVisible = true; // internal (not flushed) mark to do scroll-on-select behavior on the table
    
    public LargeTable(@NotNull final Type type, @NotNull final String id, @NotNull final Container parent) {
        super(type, id, parent);
    }

    @Override
    public void setData(@NotNull final List<?> rows, boolean sortData) {
        // The whole rebuild runs under the data-access lock, so client actions reading rows by
        // index never see a half-built map.
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            // Existing cells are keyed by "row,column" index and would refer to stale rows after
            // the rebuild.
            clearAllCells();
            
            // tell the client that there is no row
            ActionQueue.invalidate(this);
            simpleTable.renderRowsInfo();

            // invalidate the grid cache
            simpleTable.setCachedRowCount(-1);
    
            // build the new row map
            if (!TimeAwareUtils.equalsTimeAware(rows, originalRows)) {
                // Kept as the reference for the next equality check and as the value returned by
                // getData.
                originalRows = DataListUtils.shallowClone(StandardType.OBJECT_LIST, rows);
                originalTimeRange = rows instanceof TimeAware ? ((TimeAware)rows).getTimeRange() : null;
                this.rows = new DualHashBidiMap();
                int counter = 0;
                for (Object o : rows) {
                    // Nulls are skipped, and an object already present (by equals) keeps only its
                    // first position. counter only advances for kept rows, so indices stay dense.
                    // Example: [a, null, b, a] gives {0:a, 1:b} and getRowCount returns 2.
                    if ((o != null) && !this.rows.containsValue(o)) {
                        this.rows.put(counter, o);
                        ++counter;
                    }
                }
                simpleTable.renderRenderFirstVisibleRowInfo();
                // The selection models still hold the old map, so they are re-initialised in
                // processChanges.
                tableChanges.add(TableChanges.initSelection);
            }

            // tell the client that there are rows
            if (sortData) { // if we are not already going to sort later
                // sortData is false for external sorting, where the caller sorts the rows itself.
                int sortColumn = simpleTable.getTableSupport().getSortColumn();
                if (sortColumn != -1) { // if there is a sorted column
                    List<Writable> sortKeys = getSortKeys(sortColumn);
                    if (!sortKeys.isEmpty()) { // if this sorted column has any sort keys
                        changes.add(Changes.sortData); // sort it
                    }
                }
            }
            // Added even when the row map was kept, because every cell was cleared above.
            changes.add(Changes.createChildren); // (re-)create the cells
        } finally {
            lock.unlock();
        }
    }

    @Override
    @NotNull
    public DataList<?> getData() {
        // Returns the list as given, so its size can differ from getRowCount when it contained
        // nulls or duplicates.
        return originalRows != null ? originalRows : DataListUtils.empty(StandardType.OBJECT_LIST);
    }

    @ActionHandler
    @Override
    public void selectItem(@NotNull Map<String,?> args) {
        // Client action. args must carry "rowIndex" as a Number and "selected" as a Boolean.
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            // Fired first, so listeners see rowClicked before the rowSelected that the model
            // change produces.
            fireRowClicked(args);
            int rowIndex = ((Number)args.get("rowIndex")).intValue();
            boolean selected = (Boolean) args.get("selected");
            SingleListSelectionModel selectionModel = simpleTable.getSingleSelectionModel();
            // set/unset information about the selection on the server (and invokes handleEvent)
            makeSelectionVisible = false;
            if (selected) {
                // Selecting goes by index, while deselecting clears the item. Either way the model
                // calls back into handleEvent.
                selectionModel.set("selectedIndex", rowIndex);
            } else {
                selectionModel.set("selectedItem", null);
            }
            makeSelectionVisible = true;
        } finally {
            lock.unlock();
        }
    }

    @ActionHandler
    @Override
    public void rowClicked(@NotNull Map<String,?> args) {
        // Simply fire the rowClicked event
        Lock lock = simpleTable.getDataAccessLock();
        // Same lock as the other client actions, so the index-to-row lookup matches the current
        // map.
        lock.lock();
        try {
            fireRowClicked(args);
        } finally {
            lock.unlock();
        }
    }

    private void fireRowClicked(@NotNull Map<String,?> args) {
        // An index missing from the map yields a null row, which is still emitted.
        int rowIndex = ((Number)args.get("rowIndex")).intValue();
        Object row = rows.get(rowIndex);
        emitEvent("rowClicked", row);
    }

    @ActionHandler
    @Override
    public void toggleCheckedItem(@NotNull Map<String,?> args) {
        // args must carry "rowIndex", "selected" and "fireRowClicked". The last one decides
        // whether a rowClicked event is also emitted.
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            int rowIndex = ((Number)args.get("rowIndex")).intValue();
            boolean selected = (Boolean) args.get("selected");
            boolean fireRowClicked = (Boolean) args.get("fireRowClicked");
            if (fireRowClicked) {
                fireRowClicked(args);
            }
            MultiListSelectionModel selectionModel = simpleTable.getMultiSelectionModel();
            // set/unset information about the selection on the server (and invokes handleEvent)
            makeSelectionVisible = false;
            if (selected) {
                selectionModel.addCheckedIndex(rowIndex);
            } else {
                selectionModel.removeCheckedIndex(rowIndex);
            }
            makeSelectionVisible = true;
        } finally {
            lock.unlock();
        }
    }


    @ActionHandler
    public void allowDrop(@NotNull Map<String,?> args) {
        // Answers a client query on whether the current drag may drop at dropViewIndex. The
        // closure receives the dragged item: the row at dragViewIndex for an internal row drag,
        // otherwise dragSource. A non-Boolean result, a failed invocation, or neither source being
        // present gives false. Example: dragging row 3 over view index 5 with a closure returning
        // true queues {allowDrop:true, dropViewIndex:5}.
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            int dropViewIndex = ((Number)args.get("dropViewIndex")).intValue();
            Map<String,Object> info = new HashMap<String, Object>();
            boolean allowDrop = false;
            if (allowDropClosure == null) {
                allowDrop = allowDropStatic != null && allowDropStatic;
            } else {
                try {
                    if (dragViewIndex != -1) {
                        Object row = rows.get(dragViewIndex);
                        Object v = allowDropClosure.invoke(row);
                        if (v instanceof Boolean) {
                            allowDrop = (Boolean) v;
                        }
                    } else if (dragSource != null) {
                        Object v = allowDropClosure.invoke(dragSource);
                        if (v instanceof Boolean) {
                            allowDrop = (Boolean) v;
                        }
                    }
                } catch (InvocationException e) {
                    LOG.error("Failed to evaluate allowDropClosure");
                }


            }
            info.put("allowDrop", allowDrop);
            info.put("dropViewIndex", dropViewIndex);
            // Answers accumulate in a list until renderAllowDrop sends them, so several queries in
            // one round trip are all delivered.
            if (allowDropInfos == null) {
                allowDropInfos = new ArrayList<Map<String, Object>>();
            }
            allowDropInfos.add(info);
            ActionQueue.invalidate(this);
            simpleTable.renderAllowDrop();
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected Object getObjectForDragIndex() {
        // Looks up the dragged row by its view index. A missing index gives null.
        return rows.get(dragViewIndex);
    }

    @ActionHandler
    public void dropped(@NotNull Map<String,?> args) {
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            // A row dragged inside this table (dragViewIndex not -1) is reported as rowMoved(from,
            // to). Anything else is reported as dropped(source, to).
            int dropViewIndex = ((Number)args.get("dropViewIndex")).intValue();
            if (dragViewIndex != -1) { // row moved
                emitEvent("rowMoved", dragViewIndex, dropViewIndex);
            } else { // something else was dragged
                emitEvent("dropped", dragSource, dropViewIndex);
            }
            // The row map itself is not reordered here. Listeners may change the rows, so the rows
            // are invalidated afterwards.
            invalidateRows(); // just in case the row order changed
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isDroppable() {
        // A closure makes the table droppable no matter what it would return for a given drag.
        return allowDropClosure != null || (allowDropStatic != null && allowDropStatic);
    }

    @Override
    public Object getFirstSelectableItem() {
        // Returns the Integer index, not the row object, of the first row isSelectable accepts.
        // The result is null for an empty table or when single selection is off. Each step may
        // invoke the selectable closure. Example: row 0 rejected and row 1 accepted gives 1.
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            if (isSelectable(rowIndex)) {
                return rowIndex;
            }
        }
        return null;
    }

    public void scrollToRow(Object row) {
        // The index lookup is deferred to processChanges, so it uses the row map current at that
        // time. A null row only invalidates the table.
        ActionQueue.invalidate(this);
        if (row != null) {
            tmpVisibleRow = row;
            tableChanges.add(TableChanges.makeRowVisible);
            addGroupedChange();
        }
    }


    @Override
    protected void createSimpleTable() {
        // The LargeTableSupport and the SimpleTable both receive this table, which serves as their
        // model for rows, cells and selectability.
        simpleTable = new SimpleTable(new LargeTableSupport(this), this, this);
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        // The selection models live in simpleTable and are returned directly instead of being
        // stored as property values.
        if ("singleSelectionModel".equals(propertyName)) {
            return simpleTable.getSingleSelectionModel();
        } else if ("multiSelectionModel".equals(propertyName)) {
            return simpleTable.getMultiSelectionModel();
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        // setImpl can be called before the table is created, so it is built lazily here.
        if (simpleTable == null) {
            createSimpleTable();
        }
        // Called before taking the lock. A running sort would otherwise keep working on indices
        // that the following write may change.
        simpleTable.stopSortProcess(); // stop possible sorting process (on setRows)
        Lock lock = simpleTable.getDataAccessLock();
        lock.lock();
        try {
            if ("rows".equals(propertyName)) {
                // A null value becomes an empty list. Sorting is requested only when sorting is
                // not external.
                setData((value != null) ? ((List<Structure>) value) : Collections.<Structure>emptyList(), !simpleTable.isExternalSorting()); // if external sorting, the rows will be sorted the "regular binding way"
            } else if ("columns".equals(propertyName)) {
                setColumns((List<Structure>) value);
            } else if ("selectedRow".equals(propertyName)) {
                // Only recorded here. processChanges applies it as an item, after any rows change
                // in the same batch has reset the selection models.
                tmpSelectionRow = value;
                tableChanges.add(TableChanges.changeSelection);
            } else if ("checkedRows".equals(propertyName)) {
                tmpCheckedRows = value;
                tableChanges.add(TableChanges.changeSelection);
            } else if ("singleSelectionEnabled".equals(propertyName)) {
                // Applied in processChanges before the selection models receive the row map.
                tmpSingleSelectionEnabled = (Boolean) value;
                tableChanges.add(TableChanges.initSelection);
            } else if ("singleSelectionAutoSelection".equals(propertyName)) {
                tmpInitAutoSelection = (Boolean) value;
                tableChanges.add(TableChanges.initSelection);
            } else if ("singleSelectionSelectableClosure".equals(propertyName)) {
                rowSelectableClosure = null;
                rowSelectableStatic = null;
                Function tmp = (Function) value;
                // A constant closure is invoked once and cached. If that fails, the constant stays
                // null, which isSelectable treats as "all selectable".
                if ((tmp != null) && TableSupport.isConstant((TypedObject) tmp)) {
                    try {
                        rowSelectableStatic = (Boolean) tmp.invoke();
                    } catch (InvocationException e) {
                        LOG.error("Failed to evaluate 'singleSelectionSelectableClosure'", e);
                    }
                } else {
                    rowSelectableClosure = (Function) value;
                }
                // Rows carry per-row selectability on the client, so they are re-rendered whatever
                // the outcome.
                simpleTable.renderRowsInfo(); // success or not, this methods update the client data in case of change
            } else if ("multiSelectionEnabled".equals(propertyName)) {
                tmpMultiSelectionEnabled = (Boolean) value;
                tableChanges.add(TableChanges.initSelection);
            } else if ("rowDraggableClosure".equals(propertyName)) {
                rowDraggableClosure = null; // clean previous static value
                rowDraggableStatic = null; // clean previous static value
                Function tmp = (Function) value;
                // A failed evaluation leaves the constant null, which isRowDraggable treats as
                // "not draggable".
                if ((tmp != null) && TableSupport.isConstant((TypedObject) tmp)) { // a static Boolean value
                    try {
                        rowDraggableStatic = (Boolean) tmp.invoke();
                    } catch (InvocationException e) {
                        LOG.error("Failed to evaluate 'rowDraggableClosure'", e);
                    }
                } else { // there is already a Function value (closure)
                    rowDraggableClosure = (Function) value;
                }
                // Dragging and dropping are described with the columns info, unlike selectability,
                // which goes with the rows info.
                simpleTable.renderColumnsInfo();
            } else if ("allowDropClosure".equals(propertyName)) {
                allowDropClosure = null;
                // Starts from false, so a failed evaluation of a constant leaves the table not
                // droppable.
                allowDropStatic = false; // not droppable by default
                Function tmp = (Function) value;
                if ((tmp != null) && TableSupport.isConstant((TypedObject) tmp)) {
                    try {
                        allowDropStatic = (Boolean) tmp.invoke();
                    } catch (InvocationException e) {
                        LOG.error("Failed to evaluate 'allowDropClosure'", e);
                    }
                } else {
                    allowDropClosure = (Function) value;
                }
                simpleTable.renderColumnsInfo();
            } else if ("multiSelectionCheckableClosure".equals(propertyName)) {
                // set new value
                rowCheckableClosure = null;
                // Starts from false, so a failed evaluation of a constant leaves every row not
                // checkable. This differs from the null default used before any set.
                rowCheckableStatic = false;
                Function tmp = (Function) value;
                if ((tmp != null) && TableSupport.isConstant((TypedObject) tmp)) {
                    try {
                        rowCheckableStatic = (Boolean) tmp.invoke();
                    } catch (InvocationException e) {
                        LOG.error("Failed to evaluate 'multiSelectionCheckableClosure'", e);
                    }
                } else {
                    rowCheckableClosure = (Function) value;
                }
                simpleTable.renderRowsInfo(); // success or not, this methods update the client data in case of change
            } else {
                super.setImpl(property, propertyName, value);
            }
        } finally {
            // Runs in finally, so a grouped change is registered even when a branch throws, as
            // long as the inherited changes set exists.
            if (changes != null) {
                addGroupedChange();
            }
            lock.unlock();
        }
    }

    @Override
    public void processChanges() {
        // Applies the pending table changes between preProcessChanges and postProcessChanges.
        // While a sort is pending, the whole middle part is skipped and its flags stay set. They
        // are then handled by a later call, once sorting has fixed the indices.
        preProcessChanges();

        // if we are about to sort data later, don't do the following part
        // sorting may change the row indices, so adding or removing rows during sorting screws up row indices and therefore
        // also the selection
        if (!changes.contains(Changes.sortData)) {

            { // init single/multi selection
                // remove both tests and consumes the flag, so each request is applied once.
                if (tableChanges.remove(TableChanges.initSelection)) {

                    // set initial state - the ListSelectionModels has to be initialized before setting the initAutoSelection (if we are setting it)
                    if (tmpSingleSelectionEnabled != null) {
                        // Each enable switch is applied and reset before the models below are
                        // checked, so a model just switched on is initialised in the same pass.
                        simpleTable.setSingleSelection(tmpSingleSelectionEnabled);
                        tmpSingleSelectionEnabled = null;
                        simpleTable.renderRowsInfo();
                    }
                    if (tmpMultiSelectionEnabled != null) {
                        simpleTable.setMultiSelection(tmpMultiSelectionEnabled);
                        tmpMultiSelectionEnabled = null;
                        simpleTable.renderRowsInfo();
                    }
                    // The single model gets the current row map whether or not the rows changed,
                    // so it never keeps a stale map.
                    if (simpleTable.isSingleSelectionEnabled()) {
                        SingleListSelectionModel singleSelectionModel = simpleTable.getSingleSelectionModel();
                        if (tmpInitAutoSelection != null) {
                            singleSelectionModel.setInitAutoSelection(tmpInitAutoSelection);
                            tmpInitAutoSelection = null;
                            // inform the client that the first row is selected by default (if we are setting the value true).
                            simpleTable.renderRowsInfo();
                        }
                        // re-init model. it is of course possible that rows haven't been changed,
                        // but unfortunately there is currently no data equals method implemented,
                        // so to bee sure that a valid selection model has been set we need to break the encapsulation here
                        singleSelectionModel.setData(rows); // don't invalidate now if invalidation is needed it will be done later
                    }

                    // The multi model also gets the time range of the current rows.
                    if (simpleTable.isMultipleSelectionEnabled()) {
                        MultiListSelectionModel multiSelectionModel = simpleTable.getMultiSelectionModel();
                        multiSelectionModel.setData(rows, originalTimeRange); // don't invalidate now if invalidation is needed it will be done later
                    }
                }
            }

            { // set visible row
                if (tableChanges.remove(TableChanges.makeRowVisible)) {
                    if (tmpVisibleRow != NULL_VALUE) {
                        // getKey gives the row's index, or null when the row is not in the table.
                        // That value is passed to reviseFirstVisibleRow unchanged. Example: a row
                        // stored at index 40 yields 40.
                        Integer index = (Integer)rows.getKey(tmpVisibleRow);
                        if (simpleTable.reviseFirstVisibleRow(index)) { // if the selected row wasn't visible, but is now
                            simpleTable.renderRowsInfo(); // tell the client that the first visible row has changed
                            simpleTable.renderRenderFirstVisibleRowInfo(); // tell the client to reset the stored info about the first visible row
                            // Moving the first visible row changes which cells are shown, so the
                            // cells are recreated.
                            changes.add(Changes.createChildren);
                        }
                        tmpVisibleRow = NULL_VALUE;
                    }
                }
            }

            { // verify selection
                // changing single selection (it is done on item key, not index, for performance and correctness (it is possible
                // that the object is updated/changed, but has the same key, certainly this is a questionable design))
                if (tableChanges.remove(TableChanges.changeSelection)) {
                    // if there is a selected row, and the current row value is not equal it is not valid (values can be changed - in which case
                    // the key must be used when checking for equals)
                    if (tmpSelectionRow != NULL_VALUE && simpleTable.isSingleSelectionEnabled()) {
                        // A pending selection (null included) is set as selectedItem, so the model
                        // resolves it against the current rows. If single selection is off, the
                        // value stays pending while the flag is consumed.
                        SingleListSelectionModel singleSelectionModel = simpleTable.getSingleSelectionModel();
                        singleSelectionModel.set("selectedItem", tmpSelectionRow);
                        tmpSelectionRow = NULL_VALUE;
                    }
                    // if there is some selected rows, check if the key is a value in the current rows
                    if (tmpCheckedRows != NULL_VALUE && simpleTable.isMultipleSelectionEnabled()) {
                        // Checked rows are likewise passed as items. They stay pending when multi
                        // selection is off.
                        simpleTable.getMultiSelectionModel().set("checkedItems", tmpCheckedRows);
                        tmpCheckedRows = NULL_VALUE;
                    }
                }
            }
        }
        // regular "updates" processing
        postProcessChanges();
    }

    @NotNull
    @Override
    public Map<String,?> getClientSpec() {
        // Builds the client spec under the widget kind name "LargeTable".
        return buildClientSpec("LargeTable");
    }

    @Override
    @Nullable
    protected String createKey(int rowIndex, int colIndex) {
        // The key format "row,column" must match getCellView. Example: row 3, column 2 gives
        // "3,2".
        return rowIndex + "," + colIndex;
    }

    @Override
    @Nullable
    protected View createCellView(int rowIndex, int colIndex, String key) {
        // The column's "cellViewSetup" closure gets this table, the key, the row object and its
        // index. If the closure is absent or fails, the result is null and no view exists for that
        // cell.
        BaseLeafColumn column = getColumns().get(colIndex);
        Structure configuration = column.getConfiguration();
        Function cellViewSetupL = (Function) configuration.get("cellViewSetup");
        if (cellViewSetupL != null) {
            try {
                return (View) cellViewSetupL.invoke(this, key, rows.get(rowIndex), rowIndex);
            } catch (InvocationException e) {
                LOG.warn("Error evaluating 'cellViewSetup' for cell id: "+key, e);
                return null;
            }
        } else {
            return null;
        }
    }

    public void refreshCells(@Nullable Integer row, @Nullable String columnId) {
        // A null row recreates every cell. A row with a column id recreates one cell, located
        // through the column's index. A row alone recreates that row across all columns. Example:
        // refreshCells(4, null) with 3 columns recreates "4,0", "4,1" and "4,2".
        if (row == null) {
            clearAllCells();
            createChildren(); // now re-create the cells
        } else if (columnId != null) {
            BaseLeafColumn column = (BaseLeafColumn) simpleTable.getTableSupport().getColumnElement(columnId);
            int colIndex = column.getIndex();
            String key = createKey(row, colIndex);
            assert key != null;
            clearCell(key);
            createCellChild(row, colIndex);
        } else {
            int columnCount = getColumns().size();
            for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                String key = createKey(row, colIndex);
                assert key != null;
                clearCell(key);
                createCellChild(row, colIndex);
            }
        }
    }

    @Override
    protected void setupCurrentCellEditor(int rowIndex, int colIndex) {
        // Records the column id, row object and row index so a later valueChanged can be reported
        // with them. The editor view comes from the column's "cellEditorViewSetup" closure,
        // invoked with the id "cellEditor".
        BaseLeafColumn leafColumn = getColumns().get(colIndex);
        currentCellEditorColumnId = leafColumn.getId();
        currentCellEditorObject = rows.get(rowIndex);
        currentCellEditorRowIndex = rowIndex;
        Structure configuration = leafColumn.getConfiguration();
        Function cellEditorView = (Function) configuration.get("cellEditorViewSetup");
        assert cellEditorView != null;
        try {
            View view = (View) cellEditorView.invoke(this, "cellEditor", rows.get(rowIndex), rowIndex);
            currentCellEditor = null;
            if (view != null) {
                // Only a view whose type is assignable to VALUE_EDITOR_TYPE is kept as the editor.
                // Any other view is logged and leaves the editor null.
                if (VALUE_EDITOR_TYPE.isAssignableFrom(view.getType())) {
                    currentCellEditor = (BaseCustomView) view;
                } else {
                    LOG.error("Cell Editor view for (row:column): ("+rowIndex+":"+colIndex+") is not an instance of "+VALUE_EDITOR_TYPE.getResolvablePath());
                }
            }
        } catch (InvocationException e) {
            LOG.warn("Error evaluating 'cellEditorViewSetup' closure", e);
        }
    }

    @Override
    public boolean isSelectable(int rowIndex) {
        // With single selection off, no row is selectable. A closure result that is not a Boolean,
        // or a failed call, counts as not selectable.
        if (!simpleTable.isSingleSelectionEnabled()) return false;
        if (rowSelectableClosure != null) {
            Object rowObject = rows.get(rowIndex);
            try {
                Object obj = rowSelectableClosure.invoke(rowObject, rowIndex);
                if (!(obj instanceof Boolean)) {
                    return false;
                }
                return (Boolean) obj;
            } catch (InvocationException e) {
                LOG.error("failed to evaluate 'selectable' binding", e);
                return false;
            }
        } else {
            return (rowSelectableStatic == null) || rowSelectableStatic;
        }
    }

    @Override
    public boolean isCheckable(int rowIndex) {
        // Same rules as isSelectable, but gated by multi selection and using the checkable rule.
        if (!simpleTable.isMultipleSelectionEnabled()) return false;
        if (rowCheckableClosure != null) {
            Object rowObject = rows.get(rowIndex);
            try {
                Object obj = rowCheckableClosure.invoke(rowObject, rowIndex);
                if (!(obj instanceof Boolean)) {
                    return false;
                }
                return (Boolean) obj;
            } catch (InvocationException e) {
                LOG.error("failed to evaluate 'checkable' binding", e);
                return false;
            }
        } else {
            return (rowCheckableStatic == null) || rowCheckableStatic;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        LargeTableColumn tableColumn = (LargeTableColumn) getColumns().get(col);
        // The column holds either a Boolean or a Function evaluated per row. A non-Boolean
        // function result or a failed evaluation gives false.
        Object cellEditable = tableColumn.isCellEditable();
        boolean cellEditableB = false;
        if (cellEditable instanceof Function) {
            try {
                Object rowObject = rows.get(row);
                Object value = ((Function) cellEditable).invoke(rowObject, row);
                if (value instanceof Boolean) {
                    cellEditableB = (Boolean)value;
                }
            } catch (InvocationException e) {
                LOG.warn("Failed to evaluate 'cellEditable' closure' for column:" + tableColumn.getId(), e);
            }
        } else {
            cellEditableB = (Boolean)cellEditable;
        }
        return cellEditableB;
    }

    @Override
    public boolean isRowDraggable(int rowIndex) {
        // Per-row closure result, with non-Boolean or failure as false. Without a closure, only a
        // constant true makes rows draggable.
        if (rowDraggableClosure != null) {
            Object rowObject = rows.get(rowIndex);
            try {
                Object obj = rowDraggableClosure.invoke(rowObject, rowIndex);
                if (!(obj instanceof Boolean)) {
                    return false;
                }
                return (Boolean) obj;
            } catch (InvocationException e) {
                LOG.error("failed to evaluate 'selectable' binding", e);
                return false;
            }
        } else {
            return (rowDraggableStatic != null && rowDraggableStatic);
        }
    }

    @Override
    public int getRowCount() {
        // Counts distinct non-null rows, not the length of the list given to setData.
        return rows.size();
    }

    @Override
    @Nullable
    public View getCellView(final int row, final int col) {
        // Must use the same "row,column" format as createKey. The result is null for a cell that
        // was not created.
        String key = row+","+col;
        return currentChildren.get(key);
    }

    @Override
    public boolean isSortable(final int col) {
        // A column is sortable only when its configuration has a non-empty "sortKeys" list.
        BaseLeafColumn leafColumn = (BaseLeafColumn) simpleTable.getTableSupport().getTableColumns().get(col);
        List<Writable> sortKeys = (List<Writable>) leafColumn.getConfiguration().get("sortKeys");
        return sortKeys != null && !sortKeys.isEmpty();
    }

    @Override
    @NotNull
    public List<Writable> getSortKeys(int col) {
        BaseLeafColumn leafColumn = (BaseLeafColumn) simpleTable.getTableSupport().getTableColumns().get(col);
        // A missing "sortKeys" entry becomes an empty list, so callers such as setData can test
        // isEmpty without a null check.
        List<Writable> sortKeys = (List<Writable>) leafColumn.getConfiguration().get("sortKeys");
        if (sortKeys != null) {
            return sortKeys;
        } else {
            return Collections.emptyList();
        }
    }



    // EVENT HANDLING

    @Override
    public void handleEvent(@NotNull final String eventName, final Object... arguments) {
        // Selection models raise "propertyChanged" with the new value in arguments[0] and the
        // property name in arguments[1]. Scrolling happens only when not suppressed by a client
        // action. The selection is always re-rendered. "selectedItem" maps to rowSelected and
        // "checkedItems" to rowsChecked, and any other name throws IllegalStateException.
        // "valueChanged" from the cell editor emits cellValueChanged with the context stored by
        // setupCurrentCellEditor. Other events go to the parent class.
        if ("propertyChanged".equals(eventName)) {
            // HACKED.. the source of the event is actually the ListSelectionModel for the SimpleTable and so we need to just
            // emit changes to the LargeTable (that way, most of the rest of the renderer is working, not all, but most)
            if (makeSelectionVisible) {
                ActionQueue.invalidate(this);
                simpleTable.makeSelectionVisible();
            }
            simpleTable.renderSelection(); // the item in the ListSelectionModel has been changed so re-render it
            // Requires at least two arguments for propertyChanged. Fewer throws
            // ArrayIndexOutOfBoundsException after the selection has already been rendered.
            Object changedPropertyName = arguments[1];
            if ("selectedItem".equals(changedPropertyName)) {
                Object row = arguments[0];
                emitEvent("rowSelected", row);
            } else if ("checkedItems".equals(changedPropertyName)) {
                Object checkedRows = arguments[0];
                emitEvent("rowsChecked", checkedRows);
            } else {
                throw new IllegalStateException("unknown property: " + changedPropertyName);
            }
        } else if ("valueChanged".equals(eventName)) {
            Object value = arguments[0];
            // The row object and index were captured when the editor was set up, so they describe
            // the edited row even if rows changed since then.
            emitEvent("cellValueChanged", currentCellEditorObject, currentCellEditorRowIndex, currentCellEditorColumnId, value);
        } else {
            super.handleEvent(eventName, arguments);
        }
    }

}
