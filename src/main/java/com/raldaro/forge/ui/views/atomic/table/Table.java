/*
 * Renders a list of row objects as a table view whose columns form a tree of headers managed by
 * TableSupport, with one cell view per row and leaf column plus an optional details view per row.
 * Property setters in setImpl only record work: they add flags to the changes and renderItems sets
 * and invalidate the view through ActionQueue. processChanges then applies the pending changes in
 * a fixed order: rebuild the columns, resolve the sort column, then recreate the children.
 * getViewData sends only the sections whose render flags are set and clears each flag as it goes.
 * Gantt-chart columns get a property listener so that bound changes made elsewhere reach the
 * client as a partial update.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.EventEmitter;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// $COVERAGE-BEGIN$
public class Table extends BaseAtomicView implements Container {
    private static final Log LOG = LogFactory.getLog(Table.class);
    /**
     * Holds the rows value after DataListUtils.shallowClone, or an empty list when rows is set to
     * null, so renderRows and createChildren can iterate without a null check.
     */
    private List<?> rows = Collections.emptyList();
    /**
     * Column definition structures as last set, each identified by its "id" entry; replaced by an
     * empty list on null.
     */
    private List<Structure> columns = Collections.emptyList();
    /**
     * Group structures passed to TableSupport.initColumns; replaced by an empty list on null.
     */
    private List<Structure> groups = Collections.emptyList();

    /**
     * Passed unchanged to TableSupport.initColumns with groups and columns; unlike those, it may
     * stay null.
     */
    @Nullable
    protected List<String> topColumnOrder;

    /**
     * Model-side work deferred to processChanges; each flag is removed there when its step runs.
     */
    private static enum Changes {
        createChildren,
        refreshColumns,
        setSortColumn
    }

    /**
     * Sections of client data that getViewData must send on the next update; a flag is removed as
     * soon as its section is rendered, so later updates stay partial.
     */
    private enum RenderItem {
        headers,
        renderRows,
        sortInfo,
        detailsInfoChanged,
        ganttColumnUpdate
    }

    /**
     * Owns the column tree, the leaf column order and the sort state; setImpl also creates it when
     * it is null, so both places check before creating one.
     */
    private TableSupport tableSupport;

    /**
     * Only details views are held here, keyed "infoDetails,<rowIndex>"; cell views are held by
     * their leaf columns.
     */
    private final Map<String, View> children = new HashMap<String, View>();
    /**
     * Requested sort column id that processChanges has not yet resolved to a leaf index; while it
     * is set, getImpl reports it as sortColumnId.
     */
    private String tmpSortColumnId;
    /**
     * True only during setLoading, so any repaint reached from super.setLoading re-sends the rows
     * only.
     */
    private boolean progressUpdate;
    private Function detailsInfoWidget;
    private final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);
    private final EnumSet<RenderItem> renderItems = EnumSet.noneOf(RenderItem.class);
    /**
     * Stores row objects, not indexes, so a row's expanded flag in renderRows is found through the
     * row object itself.
     */
    private final Set<Object> expandedRows = new HashSet<Object>();
    /**
     * Columns whose type is assignable to this type are treated as Gantt columns and get a bounds
     * listener.
     */
    private Type ganttColumnType = (Type) NameRegistry.getObject("forge.ui.views.table.GanttChartColumn");
    /**
     * Listener per Gantt column id, kept so setColumns can detach it from the old column
     * structure.
     */
    private final Map<String, Listener> ganttPropertyListeners = new HashMap<String, Listener>();
    /**
     * Set while updateGanttBounds writes bounds that came from the client, so the Gantt listener
     * does not queue them back as an update.
     */
    private boolean localBoundsChanged = false;
    /**
     * Gantt column ids changed since the last getViewData; being a set, several changes to one
     * column send it once.
     */
    private Set<String> pendingGanttColumnChanges = new HashSet<String>();

    /**
     * Marks every section except the Gantt update as dirty, so the first getViewData sends
     * headers, sort info, rows and the expand-column flag.
     */
    public Table(@NotNull Type type, @NotNull String id, @NotNull Container parent) {
        super(type, id, parent);
        if (tableSupport == null) {
            tableSupport = new TableSupport();
        }
        renderItems.add(RenderItem.headers);
        renderItems.add(RenderItem.sortInfo);
        renderItems.add(RenderItem.renderRows);
        renderItems.add(RenderItem.detailsInfoChanged);
    }

    @Override
    public void repaintAll() {
        repaint();
        // Each leaf column is cast to BasePlainLeafColumn so that it repaints all of its cell
        // views.
        for (BaseLeafColumn column : tableSupport.getTableColumns()) {
            ((BasePlainLeafColumn) column).repaintAll();
        }
        for (View child : children.values()) {
            child.repaintAll();
        }
    }

    @Override
    public void repaint() {
        ActionQueue.invalidate(this);
        renderItems.add(RenderItem.renderRows);
        // Rows are always re-rendered; headers, sort info and the details flag are skipped during
        // a progress update.
        if (!progressUpdate) {
            renderItems.add(RenderItem.headers);
            renderItems.add(RenderItem.sortInfo);
            renderItems.add(RenderItem.detailsInfoChanged);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        progressUpdate = true;
        super.setLoading(loading);
        progressUpdate = false;
    }

    /**
     * Ids starting with "infoDetails" are details views held here; any other id is treated as a
     * cell id.
     */
    @Override
    public View getChild(@NotNull String childId) {
        if (childId.startsWith("infoDetails")) {
            return children.get(childId);
        } else { // Cells
            // Cell ids have the form "<rowIndex>,<columnId>", e.g. "3,price", so the text after
            // the first comma selects the owning column, and a column id may itself contain
            // commas.
            int index = childId.indexOf(',');
            String colId = childId.substring(index + 1);
            BasePlainLeafColumn column = (BasePlainLeafColumn) tableSupport.getColumnElement(colId);
            return column.getChild(childId);
        }


    }

    /**
     * Each branch records deferred work instead of rebuilding at once; processChanges performs it
     * later.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable final Object value) {

        if (tableSupport == null)
            tableSupport = new TableSupport();

        if ("rows".equals(propertyName)) {
            // An equal rows value, as judged by TimeAwareUtils, leaves the children and render
            // flags untouched.
            if (!TimeAwareUtils.equalsTimeAware(rows, value)) {
                ActionQueue.invalidate(Table.this);
                if (value == null)
                    rows = Collections.emptyList();
                else
                    rows = DataListUtils.shallowClone(StandardType.OBJECT_LIST, (List<?>) value);
                changes.add(Changes.createChildren);
            }
        } else if ("topColumnOrder".equals(propertyName)) {
            // Unlike columns and groups, no equality check is made, so every set rebuilds the
            // columns and the children.
            topColumnOrder = (List<String>) value;
            renderItems.add(RenderItem.headers);
            changes.add(Changes.createChildren);
            changes.add(Changes.refreshColumns);
            ActionQueue.invalidate(Table.this);
        } else if ("columns".equals(propertyName)) {
            setColumns(value);
        } else if ("groupsStructure".equals(propertyName)) {
            // Groups are compared with ObjectUtils.equals, so setting an equal list does nothing.
            List<Structure> tmp = (List<Structure>) value;
            if (!ObjectUtils.equals(groups, tmp)) {
                groups = tmp != null ? tmp : Collections.<Structure>emptyList();
                renderItems.add(RenderItem.headers);
                changes.add(Changes.createChildren);
                changes.add(Changes.refreshColumns);
                ActionQueue.invalidate(Table.this);
            }
        } else if ("detailsInfoWidget".equals(propertyName)) {
            detailsInfoWidget = (Function) value;
            renderItems.add(RenderItem.detailsInfoChanged);
            changes.add(Changes.createChildren);
            ActionQueue.invalidate(Table.this);

        } else if ("sortColumnId".equals(propertyName)) {
            // Only the id is kept here; processChanges resolves it after refreshColumns has
            // rebuilt the tree, so an id of a column added in the same batch can still be found.
            tmpSortColumnId = (String) value;
                changes.add(Changes.setSortColumn);
                renderItems.add(RenderItem.sortInfo);
            ActionQueue.invalidate(Table.this);
        } else if ("sortOrder".equals(propertyName)) {
            assert value != null;
            final KeyedObject sortOrder = (KeyedObject) value;
            // The sort order is applied at once, and the event is emitted only when setSortOrder
            // reports a change.
            if (tableSupport.setSortOrder(sortOrder))
                emitPropertyChanged("sortOrder", sortOrder);
            // changes and renderItems are final with initializers, so they can be null only if
            // setImpl runs before this class's field initializers, as from the superclass
            // constructor.
            if (changes != null) {
                changes.add(Changes.setSortColumn);
            }
            if (renderItems != null) {
                renderItems.add(RenderItem.sortInfo);
            }
            ActionQueue.invalidate(Table.this);
        } else {
            super.setImpl(property, propertyName, value);
        }

        // Runs after every branch, including the one handled by the superclass.
        if (changes != null) {
            addGroupedChange();
        }


    }

    /**
     * Gantt listeners are moved and the columns are rebuilt only when the new list differs from
     * the current one.
     */
    private void setColumns(Object value) {
        List<Structure> tmp = (List<Structure>) value;
        if (!ObjectUtils.equals(columns, tmp)) {

            // Remove listeners for Gantt charts
            if (columns != null) {
                // Old Gantt columns are detached first, so structures dropped from the list stop
                // notifying this table.
                for (Structure col : columns) {
                    String columnId = (String) col.get("id");
                    if (columnId != null && ganttColumnType.isAssignableFrom(col.getType()) && col instanceof EventEmitter) {
                        if (ganttPropertyListeners.containsKey(columnId)) {
                            Listener pcl = ganttPropertyListeners.get(columnId);
                            ((EventEmitter) col).removeListener("propertyChanged", pcl);
                            ganttPropertyListeners.remove(columnId);
                        }
                    }
                }
            }


            columns = tmp != null ? tmp : Collections.<Structure>emptyList();

            //Create listeners for Gantt charts
            for (Structure col : columns) {
                String columnId = (String) col.get("id");
                if (columnId != null && ganttColumnType.isAssignableFrom(col.getType()) && col instanceof EventEmitter) {
                    // Listeners are keyed by column id, so two Gantt columns sharing an id get one
                    // listener between them.
                    if (!ganttPropertyListeners.containsKey(columnId)) {
                        Listener pcl = new GanttColumnPropertyChangeListener(columnId);
                        ((EventEmitter) col).addListener("propertyChanged", pcl);
                        ganttPropertyListeners.put(columnId, pcl);
                    }
                }
            }


            renderItems.add(RenderItem.headers);
            changes.add(Changes.createChildren);
            changes.add(Changes.refreshColumns);
            ActionQueue.invalidate(Table.this);
        }
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("sortOrder".equals(propertyName)) {
            return tableSupport.getSortOrder();
        } else if ("sortColumnId".equals(propertyName)) {
            // A pending id wins over the applied index, so a read right after setting sortColumnId
            // returns the requested value.
            if (tmpSortColumnId != null) {
                return tmpSortColumnId;
            }
            // Otherwise the applied leaf index is mapped back to its id; -1 or an index past the
            // leaf list gives null.
            int newSortColumn = tableSupport.getSortColumn();

            if (newSortColumn >= 0 && newSortColumn < tableSupport.getTableColumns().size()) {
                BaseLeafColumn column = tableSupport.getTableColumns().get(newSortColumn);
                return column.getId();
            }
            return null;
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @Override
    public void processChanges() {
        super.processChanges();
        // When a sort change is pending without an id, as after setting only sortOrder, the
        // current index is captured as an id before refreshColumns rebuilds the tree, e.g. the
        // leaf "price" at index 2 is found again wherever it lands.
        if (changes.contains(Changes.setSortColumn) && tmpSortColumnId == null) {
            int col = tableSupport.getSortColumn();
            if (col != -1) {
                tmpSortColumnId = tableSupport.getTableColumns().get(col).getId();
            }
        }
        // Columns are rebuilt before the sort id is resolved and before the children are created,
        // since both depend on the new leaf list.
        if (changes.remove(Changes.refreshColumns)) {
            tableSupport.initColumns(topColumnOrder, groups, columns);
        }
        // If the id does not name a leaf column, tmpSortColumnId stays set and getImpl keeps
        // returning it.
        if (changes.remove(Changes.setSortColumn) && tmpSortColumnId!=null) {
            ColumnElement columnElement = tableSupport.findColumnElement(tmpSortColumnId);
            if (columnElement instanceof BaseLeafColumn) {
                int sortColumn = ((BaseLeafColumn) columnElement).getIndex();
                if (tableSupport.setSortColumn(sortColumn)) {
                    emitPropertyChanged("sortColumnId", tmpSortColumnId);
                }
                tmpSortColumnId = null;
            }
        }
        // Runs last, so cells are created for the rebuilt columns.
        if (changes.remove(Changes.createChildren)) {
            createChildren();
        }
    }

    /**
     * Every leaf column's cells and every details view are suspended before the table itself;
     * resume follows the same order.
     */
    @Override
    public void suspend() {
        for (BaseLeafColumn column : tableSupport.getTableColumns()) {
            ((BasePlainLeafColumn) column).suspendAll();
        }
        for (View child : children.values()) {
            child.suspend();
        }
        super.suspend();
    }

    @Override
    public void resume() {
        for (BaseLeafColumn column : tableSupport.getTableColumns()) {
            ((BasePlainLeafColumn) column).resumeAll();
        }
        for (View child : children.values()) {
            child.resume();
        }
        super.resume();
    }

    @NotNull
    @Override
    public Map<String, ?> getClientSpec() {
        return buildClientSpec("Table");
    }

    /**
     * rowIndex indexes the current rows list, and the row object at that index is what gets
     * stored.
     */
    @ActionHandler
    public void toggle(@NotNull Map<String, ?> args) {
        final int rowIndex = ((Number) args.get("rowIndex")).intValue();
        final Object row = rows.get(rowIndex);
        final String action = (String) args.get("action");
        if ("expand".equals(action)) {
            expandedRows.add(row);
        } else {
            // Any action other than "expand" collapses the row.
            expandedRows.remove(row);
        }
    }

    /**
     * columnIndex is a leaf index, translated to the column id sent with the headerClicked event.
     */
    @ActionHandler
    public void headerClicked(@NotNull Map<String, ?> args) {
        final int columnIndex = ((Number) args.get("columnIndex")).intValue();
        final String colId = tableSupport.getTableColumns().get(columnIndex).getId();
        emitEvent("headerClicked", new Object[]{colId});
    }

    @ActionHandler
    public void updateGanttBounds(@NotNull Map<String, ?> args) {
        String columnId = (String) args.get("columnId");
        if (columnId == null) {
            return;
        }
        // The flag brackets both writes so the Gantt listener ignores the propertyChanged events
        // they cause; columns that are unknown or not Writable are skipped.
        localBoundsChanged = true;
        double lower = ((Number) args.get("lower")).doubleValue();
        double upper = ((Number) args.get("upper")).doubleValue();
        Structure column = getColumn(columnId);
        if (column instanceof Writable) {
            Writable writableColumn = (Writable) column;
            writableColumn.set("lowerBound", lower);
            writableColumn.set("upperBound", upper);
        }
        localBoundsChanged = false;
    }

    /**
     * getViewData clears the render flags it uses, so a second call sends only the sections marked
     * dirty in between.
     */
    @NotNull
    @Override
    public Map<String, Object> getClientData() {
        final Map<String, Object> viewData = getViewData();
        // Progress is sent only while at least one load is running.
        if (loadingCount > 0)
            viewData.put("progress", progress);
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "data");
        map.put("data", viewData);
        return map;
    }

    
    /**
     * Cell views are created with this table as their container.
     */
    @NotNull
    public View createCellView(@NotNull Type viewDefinition, @NotNull String cellId) {
        return ViewFactory.create(cellId, this, viewDefinition);
    }

    /**
     * Delegates to createCellView.
     */
    @NotNull
    public View createCell (@NotNull Type viewDef, @NotNull String id){
        return createCellView(viewDef, id);
    }
    
    /**
     * Linear search by each column's "id" entry; returns null when no column matches.
     */
    @Nullable
    public Structure getColumn(@NotNull String columnId) {
        if (columns == null) {
            return null;
        }
        for (Structure col : columns) {
            if (columnId.equals(col.get("id"))) {
                return col;
            }
        }
        return null;
    }

    /**
     * Each section is sent only if its flag is set, and removing the flag here makes the next call
     * skip it until it is marked again.
     */
    @NotNull
    @Override
    protected Map<String, Object> getViewData() {
        final Map<String, Object> data = new HashMap<String, Object>();

        if (renderItems.remove(RenderItem.headers)) {
            renderColumnsInfo(data);
        }
        if (renderItems.remove(RenderItem.sortInfo)) {
            renderSortInfo(data);
        }
        if (renderItems.remove(RenderItem.renderRows)) {
            renderRows(data);
        }
        if (renderItems.remove(RenderItem.detailsInfoChanged)) {
            data.put("hasExpandColumn", detailsInfoWidget != null);
        }
        if (renderItems.remove(RenderItem.ganttColumnUpdate)) {
            renderGanttColumnUpdate(data);
        }
        return data;
    }

    private void renderRows(Map<String, Object> data) {
        final List<Object> rowsData = new ArrayList<Object>(rows.size());
        // While loading, an empty rows list is sent.
        if (loadingCount == 0) {
            final int rowsSize = rows.size();
            final List<? extends BaseLeafColumn> tableColumns = tableSupport.getTableColumns();
            final int colCount = tableColumns.size();
            for (int rowIndex = 0; rowIndex < rowsSize; rowIndex++) {
                final Object row = rows.get(rowIndex);
                final Map<String, Object> rowData = new HashMap<String, Object>();

                final List<Object> cells = new ArrayList<Object>();
                // Child ids use the same "<rowIndex>,<columnId>" form as createChildren and
                // getChild.
                final String childIdPrefix = (String.valueOf(rowIndex) + ',');
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    final BasePlainLeafColumn tableColumn = (BasePlainLeafColumn) tableColumns.get(colIndex);
                    final String tableColumnId = tableColumn.getId();
                    final String childId = childIdPrefix + tableColumnId;

                    // Each cell's data comes from its column, which looks up the cell view by that
                    // id; the column index and id are added for the client.
                    final Map<String, Object> cellData = tableColumn.getCellData(childId);
                    cellData.put("columnIndex", colIndex);
                    cellData.put("columnId", tableColumnId);
                    cells.add(cellData);
                }
                if (detailsInfoWidget != null) {
                    // The details view is repainted first so that its full client spec goes out
                    // with the row.
                    final View view = children.get("infoDetails," + rowIndex);
                    if (view != null) {
                        view.repaintAll();
                        final Map<String, Object> clientSpec = (Map<String, Object>) view.getClientSpec();
                        rowData.put("infoDetails", clientSpec);
                    }
                }
                rowData.put("rowIndex", rowIndex);
                rowData.put("expanded", expandedRows.contains(row));
                rowData.put("cells", cells);
                rowsData.add(rowData);
            }
        }
        data.put("rows", rowsData);
    }

    /**
     * sortColumn is -1 when no column is sorted, and in that case no sortHeaderId is sent.
     */
    private void renderSortInfo(Map<String, Object> data) {
        final int sortColumn = tableSupport.getSortColumn();
        data.put("sortColumn", sortColumn);
        // Only the first character of the sort order's string form is sent.
        data.put("sortOrder", tableSupport.getSortOrder().toString().substring(0, 1));
        // Walks up from the sorted leaf to the nearest element that has a header, which is the
        // header the client marks as sorted.
        if (sortColumn != -1) {
            ColumnElement tc = (ColumnElement) tableSupport.getTableColumns().get(sortColumn);
            while (tc != null) {
                if (tc.hasHeader()) {
                    data.put("sortHeaderId", tc.getId());
                    return;
                }
                tc = tc.getParent();
            }
        }

    }

    /**
     * Builds one header entry per column element on each header level, keyed by element id in
     * level order, followed by the top-level ids and per-leaf sizing.
     */
    private void renderColumnsInfo(@NotNull Map<String, Object> data) {
        final Map<String, Map<String, Object>> headers = new LinkedHashMap<String, Map<String, Object>>();
        int levels = tableSupport.getHeaderRowsCount();
        // Each entry lists the leaf indexes below the element, its parent id and the ids of its
        // children that have a header.
        for (int level = 0; level < levels; level++) {
            final List<ColumnElement> elements = tableSupport.getColumnElements(level);
            for (final ColumnElement colElement : elements) {
                final Map<String, Object> headerConfig = new LinkedHashMap<String, Object>();
                final List<Integer> leafs = new ArrayList<Integer>();
                final List<BaseLeafColumn> leafSubColumns = tableSupport.getLeafSubColumns(colElement);
                for (BaseLeafColumn t : leafSubColumns) {
                    leafs.add(t.getIndex());
                }
                headerConfig.put("leafs", leafs);
                headerConfig.put("level", level);
                final ColumnElement parent = colElement.getParent();
                if (parent != null) {
                    headerConfig.put("parentId", parent.getId());
                }
                final List<? extends ColumnElement> kids = tableSupport.getChildColumnElements(colElement);
                final List<String> kidIds = new ArrayList<String>();
                for (final ColumnElement kid : kids) {
                    if (kid.hasHeader()) {
                        kidIds.add(kid.getId());
                    }
                }
                headerConfig.put("kids", kidIds);
                final boolean hasNonNullHeaders = tableSupport.hasNonNullHeaders(colElement);
                // An element with non-null headers below it spans one row; otherwise it spans down
                // to the last level, e.g. level 1 of 3 spans 2 rows.
                headerConfig.put("spanRow", hasNonNullHeaders ? 1 : (levels - level));
                headerConfig.put("spanCol", tableSupport.getSpanColumnCount(colElement));
                headerConfig.putAll(colElement.getHeaderClientSpec());
                // A leaf decides its own clickability; an element without non-null headers below
                // it borrows it from its first leaf; any other element is not clickable.
                Boolean clickable = null;
                if (colElement instanceof BaseLeafColumn) {
                    clickable = ((BaseLeafColumn) colElement).clickable();
                } else if (!hasNonNullHeaders) {
                    final BaseLeafColumn column = leafSubColumns.get(0);
                    clickable = column.clickable();
                }
                headerConfig.put("clickable", (clickable != null && clickable));
                headers.put(colElement.getId(), headerConfig);
            }
        }
        data.put("headers", headers);
        final List<String> topLevelKidIds = new ArrayList<String>();
        for (final ColumnElement element : tableSupport.getTopLevelElements()) {
            topLevelKidIds.add(element.getId());
        }
        data.put("topLevelHeaders", topLevelKidIds);

        // Sizing specs follow leaf order, matching the columnIndex sent with each cell.
        final List<? extends BaseLeafColumn> leafs = tableSupport.getTableColumns();
        final List<Map<String, Object>> columnSizing = new ArrayList<Map<String, Object>>(leafs.size());
        for (BaseLeafColumn leaf : leafs) {
            final Map<String, Object> sizing = leaf.getClientSpec();
            columnSizing.add(sizing);
        }
        data.put("columnSizing", columnSizing);
    }

    /**
     * All cell and details views are discarded and rebuilt for every row and leaf column; it runs
     * when rows, columns, groups, topColumnOrder or the details widget were set.
     */
    private void createChildren() {

        for (BaseLeafColumn column : tableSupport.getTableColumns()) {
            ((BasePlainLeafColumn) column).clearChildren();
        }


    // Old details views are suspended before they are dropped from the map.
    suspendAll(children.values());
    children.clear();

    int rowIndex = 0;
    for (Object row : rows) {
        final String prefix = String.valueOf(rowIndex) + ',';
        for (BaseLeafColumn column : tableSupport.getTableColumns()) {
            String childId = prefix + column.getId();
            ((BasePlainLeafColumn) column).createChild(this, childId, row);
        }

        if (detailsInfoWidget != null) {
            final String childId = "infoDetails," + rowIndex;
            try {
                // The widget function is invoked with this table, the child id and the row, and
                // must return a View.
                final View v = (View) detailsInfoWidget.invoke(new Object[]{this, childId, row});
                assert v != null;
                children.put(childId, v);
            } catch (InvocationException e) {
                // A failing call is logged and leaves that row without a details view; the other
                // rows still get theirs.
                LOG.warn("Error evaluating 'cellViewSetup' for cell: " + childId, e);
            }
        }

        rowIndex++;
    }
    // The rows must be re-rendered so the client receives cells for the new views.
    renderItems.add(RenderItem.renderRows);
}


    /**
     * Sends one entry per pending column id with the column id and the column's bounds data, then
     * clears the pending set.
     */
    private void renderGanttColumnUpdate(Map<String, Object> data) {
        final List<Map<String, Object>> gantts = new ArrayList<Map<String, Object>>();
        for (String columnId : pendingGanttColumnChanges) {
            final Map<String, Object> columnChanges = new HashMap<String, Object>();
            // A null id yields an empty entry in the list.
            if (columnId != null) {
                GanttChartColumn ganttColumn = (GanttChartColumn) tableSupport.getColumnElement(columnId);
                columnChanges.put("columnId", columnId);
                ganttColumn.addBoundsData(columnChanges);
            }
            gantts.add(columnChanges);
        }
        data.put("ganttColumnChanges", gantts);
        pendingGanttColumnChanges.clear();
    }

    /**
     * Queues only a Gantt section update; the changes set is untouched, so no children are
     * rebuilt.
     */
    private void updateGanttColumn(String ganttColumnId) {
        renderItems.add(RenderItem.ganttColumnUpdate);
        pendingGanttColumnChanges.add(ganttColumnId);
        ActionQueue.invalidate(Table.this);
        addGroupedChange();
    }

    /**
     * Forwards a Gantt column's bound changes to updateGanttColumn under the column id it was
     * registered with.
     */
    private class GanttColumnPropertyChangeListener implements Listener {
        private String columnId;

        public GanttColumnPropertyChangeListener(String columnId) {
            this.columnId = columnId;
        }

        @Override
        public void handleEvent(@NotNull String eventName, Object... arguments) {
            // The second event argument is the changed property name; only lowerBound and
            // upperBound changes that did not come from updateGanttBounds queue an update.
            String pName = (String) arguments[1];
            assert pName != null;
            if (!localBoundsChanged && ("lowerBound".equals(pName) || "upperBound".equals(pName))) {
                updateGanttColumn(columnId);
            }
        }
    }
}
// $COVERAGE-END$
