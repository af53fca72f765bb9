/*
 * Base for table widgets that draw the cells in their visible window as child views. Column
 * layout, rows, sorting and rendering are delegated to a helper of type T, which the subclass
 * creates lazily on the first property set. Setters and client action handlers work under the
 * helper's data access lock. Structural changes are recorded as Changes flags and applied in two
 * phases: preProcessChanges rebuilds columns and restores the sort column, then postProcessChanges
 * sorts, rebuilds cells and wires up the cell editor. Cell views are cached in allChildren across
 * scrolls, and currentChildren holds only the visible ones. Loading and sorting share one counter
 * and a progress object that is sent with the client data.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;
import com.raldaro.forge.ui.views.custom.BaseCustomView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections.map.ReferenceMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Base class of table-like widgets that render their cells as child views. <br/>
 *
 */
public abstract class GridWidget<T extends BaseSimpleTable> extends BaseAtomicView implements CellContainer {

	/**
	 * The Type of a CellEditorDefinition
	 */
	public static final Type VALUE_EDITOR_TYPE = (Type)NameRegistry.getObject("forge.ui.valueeditors.ValueEditor");

	/**
	 * The type of ColumnSizing
	 */
	public static final Type SIZING_TYPE = (Type)NameRegistry.getObject("forge.ui.views.table.ColumnSizing");




	/**
	 * Pending work flags. They are consumed with remove, so each flag is applied once no matter
	 * how many times it was added.
	 */
	protected enum Changes {
		createChildren, // everything is ready to create all current children
		refreshColumns, // column configuration has been changed
		sortData,
		setSortColumn,
		initCellEditor
	}

	/**
	 * Cached in allChildren when a cell has no view, so createCellView is not asked again; a plain
	 * null would look like a missing entry.
	 */
	protected static final Object NULL_VALUE = new Object(); // placeholder for cells that have no view
	/**
	 * Never null: setColumns and setGroups turn a null list into an empty one.
	 */
	protected List<Structure> columns = Collections.emptyList(); // ColumnsStructure value
	protected List<Structure> groups = Collections.emptyList(); // GroupsStructure value
	@Nullable protected List<String> topColumnOrder;
	protected int dragViewIndex = -1;
	protected List<Map<String, Object>> allowDropInfos;

	protected static Object dragSource;

	/**
	 * Every cell view made since the last clear, including off-screen ones. With the default
	 * ReferenceMap settings the values are soft references, so a dropped view is simply recreated
	 * by createCellChild.
	 */
	private final ReferenceMap allChildren = new ReferenceMap(); // key -> View or NULL_VALUE
	/**
	 * Only the views in the current visible window; getChild resolves against this map.
	 */
	protected final Map<String, View> currentChildren = new HashMap<String, View>(); // ID -> View
	protected T simpleTable;
	protected BaseCustomView currentCellEditor;
	protected String currentCellEditorColumnId; // column id of the current cell editor
	/**
	 * Sort column held by id across a column rebuild, because its index can change; it is cleared
	 * once the id is found again.
	 */
	private String tmpSortColumnId;
	protected final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);

	/**
	 * One shared progress payload used while any widget is sorting.
	 */
	private static final Map<String, Object> SORTING_PROGRESS = new HashMap<String, Object>(); // sorting progress message

	static {
		SORTING_PROGRESS.put("message", "Sorting…");
		SORTING_PROGRESS.put("sorting", true);
	}

	protected GridWidget(@NotNull Type type, @NotNull String id, @NotNull Container container) {
		super(type, id, container);
	}



	/**
	 * Resets the cached row count and the visible column range to -1, so createChildren builds no
	 * cells while they stay there.
	 */
	@Override
	public void repaint() {
		ActionQueue.invalidate(this);
		simpleTable.renderColumnsInfo();
		simpleTable.renderRowsInfo();
		simpleTable.renderSelection();
		simpleTable.setCachedRowCount(-1);
		simpleTable.setFirstVisibleColumn(-1);
		simpleTable.setLastVisibleColumn(-1);
	}

	/**
	 * Column data is always included. Row data is added only if the lock is free right now, so a
	 * busy lock gives column data only rather than blocking.
	 */
	@Override
	@NotNull
	protected Map<String, Object> getViewData() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.putAll(simpleTable.getColumnData());

		Lock lock = simpleTable.getDataAccessLock();
		if (lock.tryLock()) {
			try {
				data.putAll(simpleTable.getViewData());
			} finally {
				lock.unlock();
			}
		}
		return data;
	}

	@Override
	@NotNull
	public Map<String, Object> getClientData() {
		Map<String, Object> viewData = getViewData();

		// Filling up the progress message.
		if (loadingCount > 0){
			viewData.put("progress", progress);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", "data");
		map.put("data", viewData);
		return map;
	}

	/**
	 * Loading is counted, so nested calls balance. For example, two true calls and one false call
	 * leave the count at 1 and rendering unchanged. Only the 0→1 and 1→0 transitions reset
	 * progress and re-render scroll data.
	 */
	@Override
	public void setLoading(boolean loading) {
		simpleTable.stopSortProcess();

		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			if (loading) {
				loadingCount++;
				if (loadingCount == 1) {
					progress = null;
					ActionQueue.invalidate(this);
					simpleTable.renderScrollData();
				}
			} else {
				// A false call with no matching true call throws; the finally block still records
				// the grouped change and releases the lock.
				if (loadingCount == 0) {
					throw new IllegalStateException("Loading count decremented too many times");
				}
				loadingCount--;
				if (loadingCount == 0) {
					progress = null;
					ActionQueue.invalidate(this);
					simpleTable.renderScrollData();
				}
			}
		} finally {
			addGroupedChange();
			lock.unlock();
		}
	}

	@Override
	public void setProgress(@Nullable Object progress) {
		simpleTable.stopSortProcess();

		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			super.setProgress(progress);
		} finally {
			addGroupedChange();
			lock.unlock();
		}
	}

	/**
	 * Shares loadingCount with setLoading, so a running sort shows as loading. Progress is cleared
	 * only when no other loading remains. This method does not take the data lock.
	 */
	@Override
	public void setSorting(boolean on) {
		if (on) {
			progress = SORTING_PROGRESS;
			loadingCount++;
		} else {
			loadingCount--;
			if (loadingCount == 0) {
				progress = null;
			}
		}
	}

	/**
	 * Must run before postProcessChanges, so that a sortData flag added here is seen there.
	 */
	protected void preProcessChanges() {
		LargeTableSupport tableSupport = simpleTable.getTableSupport();

		// store current sorting column before the columns are re-initialized
		if (changes.contains(Changes.setSortColumn) && tmpSortColumnId == null) {
			// Captured only when no id is pending, so an id set through the sortColumnId property
			// takes precedence. -1 means there is no sort column.
			int col = tableSupport.getSortColumn();
			if (col != -1) {
				tmpSortColumnId = ((BaseLeafColumn)tableSupport.getTableColumns().get(col)).getId();
			}
		}
		//process changes in columns structure and sort columns
		if (changes.remove(Changes.refreshColumns)) {
			tableSupport.initColumns(topColumnOrder, groups, columns);
		}

		// restore sort column
		if (changes.remove(Changes.setSortColumn) && tmpSortColumnId != null) {
			// Example: if "price" was at index 2 and a new order moves it to 0, the stored id
			// finds index 0. An id that is not a leaf column leaves the sort unchanged.
			ColumnElement ce = tableSupport.findColumnElement(tmpSortColumnId);
			if (ce instanceof BaseLeafColumn) {
				int sortColumn = ((BaseLeafColumn)ce).getIndex();
				simpleTable.setSortColumn(sortColumn);
				tmpSortColumnId = null;
				TableModel model = tableSupport.getModel();
				// A local resort is queued only for internal sorting when the new column has sort
				// keys.
				if (!simpleTable.isExternalSorting() && !model.getSortKeys(sortColumn).isEmpty()) {
					// resort data if there is sorting and this is not external datasource
					changes.add(Changes.sortData);
				}
			}
		}
	}

	/**
	 * Sorting first means the cells built next show rows in their new order.
	 */
	protected void postProcessChanges() {
		if (changes.remove(Changes.sortData)) {
			simpleTable.sort();
		}

		if (changes.remove(Changes.createChildren)) {
			createChildren();
		}

		// Flag added by showCellEditor only after an editor was set up.
		if (changes.remove(Changes.initCellEditor)) {
			currentCellEditor.addListener("valueChanged", this);
			currentCellEditor.addListener("finished", this);
		}
	}

	/**
	 * Cells are rebuilt only when the helper reports that the window changed. The whole call is
	 * dropped if the data lock is busy.
	 */
	@ActionHandler
	public void setVisibleCells(@NotNull Map<String, ?> args) {
		Lock lock = simpleTable.getDataAccessLock();
		if (lock.tryLock()) {
			try {
				//reset position & reuse views if needed
				if (simpleTable.setVisibleCells(args)) {
					ActionQueue.invalidate(this);
					createChildren();
				}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * dragSource is static, so all grid widgets share a single drag source.
	 */
	@ActionHandler
	public void startRowDrag(@NotNull Map<String, ?> args) {
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			dragViewIndex = ((Number)args.get("dragViewIndex")).intValue();
			dragSource = getObjectForDragIndex();
		} finally {
			lock.unlock();
		}
	}

	@ActionHandler
	public void endRowDrag()  {
		dragViewIndex = -1;
		dragSource = null;
	}

	protected abstract Object getObjectForDragIndex();

	/**
	 * Hands out the pending drop infos once: the list is copied and the field cleared, so the next
	 * call returns null.
	 */
	@Override
	@Nullable
	public List<Map<String, Object>> getAllowDropInfos()  {
		if (allowDropInfos != null) {
			List<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>(allowDropInfos);
			allowDropInfos = null;
			return infoList;
		}
		return null;
	}

	/*
	Row/Column drag & drop
	Handling User Input, i.e. drag & drop of rows and columns
	*/
	@ActionHandler
	public void acceptNewColumnOrder(@NotNull Map<String, ?> args) {
		// The null key carries the top-level order, stored in topColumnOrder. Other keys write
		// "columnOrder" into that column's configuration. All cached cells are then cleared and
		// the columns rebuilt immediately, without using the refreshColumns flag.
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			Map<String, Set<String>> parents = simpleTable.acceptNewColumnOrder(args);
			TableSupport tableSupport = simpleTable.getTableSupport();
			for (Map.Entry<String, Set<String>> entry : parents.entrySet()) {
				String key = entry.getKey();
				Set<String> ids = entry.getValue();
				if (key == null) {
					topColumnOrder = new ArrayList<String>();
					topColumnOrder.addAll(ids);
				} else {
					ColumnElement colElement = tableSupport.getColumnElement(key);
					List<String> list = new ArrayList<String>();
					list.addAll(ids);
					((Writable)colElement.getConfiguration()).set("columnOrder", list);
				}
			}
			//Rebuild the columns in place
			clearAllCells();
			tableSupport.initColumns(topColumnOrder, groups, columns);
			ActionQueue.invalidate(this);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the client width minus both margins, with a floor of 10. Example: 120 with margins 4
	 * and 4 stores 112, and 15 gives 7, which is raised to 10.
	 */
	@ActionHandler
	public void acceptNewColumnWidth(@NotNull Map<String, ?> args) {
		//Save new width
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> cols = (List<Map<String, Object>>)args.get("columns");
			TableSupport tableSupport = simpleTable.getTableSupport();
			for (Map<String, Object> column : cols) {
				String columnId = (String)column.get("columnId");
				BaseLeafColumn leafColumn = (BaseLeafColumn)tableSupport.getColumnElement(columnId);
				Integer width = ((Number)column.get("width")).intValue();
				// Subtract the left&right margin from the width
				width = Math.max(10, width - leafColumn.getLeftMargin() - leafColumn.getRightMargin());
				ColumnElement colElement = tableSupport.getColumnElement(columnId);
				Writable configuration = (Writable)colElement.getConfiguration();
				SimpleWritable sizing = (SimpleWritable)configuration.get("sizing");
				// A column without a sizing entry gets a new one, so the width is kept in its
				// configuration.
				if (sizing == null) {
					sizing = new SimpleWritable(SIZING_TYPE);
					configuration.set("sizing", sizing);
				}
				sizing.set("width", width);
				// Also applied to the live column, so rendering uses it without a column rebuild.
				leafColumn.setSpecifiedWidth(width);
			}
			//Rerender rows & cells
			simpleTable.renderColumnsInfo();
			ActionQueue.invalidate(this);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Skipped when the data lock is busy, like setVisibleCells.
	 */
	@ActionHandler
	public void setLayoutParameters(@NotNull Map<String, ?> args)  {
		// skipped if the data lock is currently held
		Lock lock = simpleTable.getDataAccessLock();
		if (lock.tryLock()) {
			try {
				simpleTable.setLayoutParameters(args);
				ActionQueue.invalidate(this);
				createChildren();
			} finally {
				lock.unlock();
			}
		}
	}

	/*
	Cell Editing
	*/

	@ActionHandler
	public void showCellEditor(@NotNull Map<String, ?> args) {
		// Any open editor is suspended first. Listener wiring waits for postProcessChanges through
		// the initCellEditor flag.
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			int rowIndex = ((Number)args.get("rowIndex")).intValue();
			int colIndex = ((Number)args.get("colIndex")).intValue();

			ActionQueue.invalidate(this);
			suspendCurrentCellEditor();

			setupCurrentCellEditor(rowIndex, colIndex);

			if (currentCellEditor != null) {
				changes.add(Changes.initCellEditor);
				simpleTable.renderCellEditor();
			}


		} finally {
			addGroupedChange();
			lock.unlock();
		}
	}

	@ActionHandler
	public abstract void selectItem(@NotNull Map<String, ?> args);

	@ActionHandler
	public abstract void toggleCheckedItem(@NotNull Map<String, ?> args);


	@ActionHandler
	public abstract void rowClicked(@NotNull Map<String, ?> args);


	/**
	 * Must assign simpleTable; setImpl calls it on first use, and other methods dereference that
	 * field.
	 */
	protected abstract void createSimpleTable();


	/*
	Sorting Data
	 */
	@ActionHandler
	public void sort(@NotNull Map<String, ?> args) {
		// With external sorting the clicked column's id is emitted as headerClicked and no local
		// sort happens; otherwise the helper applies the sort itself.
		simpleTable.stopSortProcess();

		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			if (simpleTable.isExternalSorting()) {
				int newSortColumn = ((Number)args.get("sortColumn")).intValue();
				String sortId = ((BaseLeafColumn)simpleTable.getTableSupport().getTableColumns().get(newSortColumn)).getId();
				emitEvent("headerClicked", new Object[] { sortId });
			} else {
				simpleTable.applyNewSort(args);
			}
			ActionQueue.invalidate(this);
		} finally {
			lock.unlock();
		}
	}


	@Override
	public void emitPropertyChanged(@NotNull String propertyName, @Nullable Object value) {
		super.emitPropertyChanged(propertyName, value);

	}

	/**
	 * True while loading or when the model has no rows; createChildren then builds no cell views.
	 */
	@Override
	public boolean useEmptyRow() {
		return loadingCount > 0 || simpleTable.getTableSupport().getModel().getRowCount() == 0;
	}




	/*
	Child View Handling

	These methods handle the creation of child table cells.
	*/

	@Override
	public View getChild(@NotNull String childId) {
		// "cellEditor" is a reserved id for the active editor. Other ids find visible cells only,
		// never cached off-screen ones.
		if ("cellEditor".equals(childId)) {
			return currentCellEditor;
		}
		return currentChildren.get(childId);
	}


	@NotNull
	public T getSimpleTable() {
		return simpleTable;
	}

	/*
	View Lifecycle
	*/

	protected void clearAllCells() {
		// NULL_VALUE placeholders are skipped, and the whole cache is emptied, so every cell is
		// recreated on the next build.
		List<View> allViews = new ArrayList<View>();
		for (Object o : allChildren.values()) {
			if (o instanceof View) {
				allViews.add((View)o);
			}
		}

		suspendAll(allViews);
		allChildren.clear();
	}

	/**
	 * A real view is suspended; a placeholder is just dropped.
	 */
	protected void clearCell(@NotNull String viewsKey) {
		Object value = allChildren.remove(viewsKey);
		if (value instanceof View) {
			((View)value).suspend();
		}
	}

	/**
	 * Order: stop sorting, suspend cached cells, detach the helper's listeners, suspend the
	 * editor, then the base suspend.
	 */
	@Override
	public void suspend() {
		simpleTable.stopSortProcess();
		clearAllCells();
		simpleTable.removeListeners();
		suspendCurrentCellEditor();
		//clean up super classes
		super.suspend();
	}

	/**
	 * The field still refers to the suspended editor afterwards.
	 */
	protected void suspendCurrentCellEditor() {
		if (currentCellEditor != null) {
			currentCellEditor.suspend();
			currentCellEditor.removeListener("valueChanged", this);
			currentCellEditor.removeListener("finished", this);
		}
	}

	/**
	 * Expected to set currentCellEditor, or leave it null when the cell has no editor.
	 */
	protected abstract void setupCurrentCellEditor(int rowIndex, int colIndex);


	/*
	Repainting
	*/

	@Override
	@ActionHandler
	public void invalidateRows() {
		// Unlike setVisibleCells, this waits for the lock.
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			simpleTable.renderScrollData();
			ActionQueue.invalidate(this);
			createChildren();
		} finally {
			lock.unlock();
		}
	}


	/**
	 * Previous views are suspended first; those still visible are resumed from the cache. Nothing
	 * is built until a row count and a visible column are known.
	 */
	protected void createChildren() {
		suspendAll(currentChildren.values());
		currentChildren.clear();

		if (simpleTable.getCachedRowCount() > 0 && simpleTable.getLastVisibleColumn() >= 0) {
			// no cell views while loading or without rows
			if (useEmptyRow()) {
				return;
			}

			// Rows form a half-open range and columns an inclusive one. Example: start 20, count
			// 10, columns 1..3 gives rows 20–29 by 3 columns, 30 cells.
			for (int rowIndex = simpleTable.getRowCurrentStartRange(); rowIndex < simpleTable.getRowCurrentStartRange() + simpleTable.getEffectiveRowCount(); rowIndex++) {
				for (int colIndex = simpleTable.getFirstVisibleColumn(); colIndex <= simpleTable.getLastVisibleColumn(); colIndex++) {
					createCellChild(rowIndex, colIndex);
				}
			}
		}

	}

	/**
	 * A null key gets no view. A cached view is resumed, and a missing one is created and cached.
	 * Only real views enter currentChildren and are repainted.
	 */
	protected void createCellChild(int rowIndex, int colIndex) {
		String key = createKey(rowIndex, colIndex);
		if (key != null) {
			Object view = allChildren.get(key);
			if (view == null) {
				view = createCellView(rowIndex, colIndex, key);
				allChildren.put(key, view != null ? view : NULL_VALUE);
			} else if (view instanceof View) {
				((View)view).resume();
			}
			if (view instanceof View) {
				currentChildren.put(key, (View)view);
				((View)view).repaintAll();
			}
		}
	}

	@Nullable
	protected abstract View createCellView(int rowIndex, int colIndex, String key);

	/**
	 * Keys identify cells in both maps, so equal keys share one cached view.
	 */
	@Nullable
	protected abstract String createKey(int rowIndex, int colIndex);

	@NotNull
	public View createCellView(@NotNull Type viewDefinition, @NotNull String cellId) {
		return ViewFactory.create(cellId, this, viewDefinition);
	}

	@NotNull
	public View createCell(@NotNull Type viewDefinition, @NotNull String cellId) {
		return createCellView(viewDefinition, cellId);
	}


	@Override
	public void invalidate() {
		ActionQueue.invalidate(this);
	}

	/*
	Set/Get ColumnStructure & GroupStructure
	*/

	protected void setColumns(@Nullable List<Structure> columns) {
		// Column init is deferred through flags. Cached cells are cleared and the row count and
		// column range reset, so no cells are built before the rebuild.
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			changes.add(Changes.setSortColumn);
			this.columns = (columns != null? columns : Collections.<Structure>emptyList());
			simpleTable.setLastVisibleColumn(-1);
			simpleTable.setCachedRowCount(-1);
			simpleTable.renderColumnsInfo();
			ActionQueue.invalidate(this);
			clearAllCells();
			changes.add(Changes.createChildren);
			changes.add(Changes.refreshColumns);
		} finally {
			lock.unlock();
		}
	}

	public void setGroups(@Nullable List<Structure> groups) {

		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			changes.add(Changes.setSortColumn);
			this.groups = (groups != null? groups : Collections.<Structure>emptyList());
			simpleTable.setLastVisibleColumn(-1);
			simpleTable.setCachedRowCount(-1);
			simpleTable.renderColumnsInfo();
			ActionQueue.invalidate(this);
			clearAllCells();
			changes.add(Changes.createChildren);
			changes.add(Changes.refreshColumns);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same sequence as setColumns, but a null order stays null.
	 */
	public void setTopColumnOrder(@Nullable List<String> topColumnOrder) {
		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {
			changes.add(Changes.setSortColumn);
			this.topColumnOrder = topColumnOrder;
			simpleTable.setLastVisibleColumn(-1);
			simpleTable.setCachedRowCount(-1);
			simpleTable.renderColumnsInfo();
			ActionQueue.invalidate(this);
			clearAllCells();
			changes.add(Changes.createChildren);
			changes.add(Changes.refreshColumns);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clears every cached cell first, so the rebuild makes all visible cells anew instead of
	 * reusing them.
	 */
	public void refreshRows() {
		clearAllCells();
		invalidateRows();
	}

	/*
	Data Binding
	*/

	@Override
	@SuppressWarnings("unchecked")
	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
		if (simpleTable == null) {
			createSimpleTable();
		}

		simpleTable.stopSortProcess();

		Lock lock = simpleTable.getDataAccessLock();
		lock.lock();
		try {

			if ("groupsStructure".equals(propertyName)) {
				this.setGroups((List<Structure>)value);
			} else if ("topColumnOrder".equals(propertyName)) {
				this.setTopColumnOrder((List<String>)value);
			} else if ("useGrid".equals(propertyName)) {
				simpleTable.setUseGrid((Boolean)value);
				ActionQueue.invalidate(this);
			} else if ("useBorder".equals(propertyName)) {
				simpleTable.setUseBorder((Boolean)value);
				ActionQueue.invalidate(this);
			} else if ("rowHeight".equals(propertyName)) {
				simpleTable.setRowHeight((Integer)value);
				ActionQueue.invalidate(this);
			} else if ("sortColumnId".equals(propertyName)) {
				// Only the id is stored; its index is found in preProcessChanges after any column
				// rebuild.
				tmpSortColumnId = (String)value;
				changes.add(Changes.setSortColumn);
				ActionQueue.invalidate(this);
			} else if ("sortOrder".equals(propertyName)) {
				assert value != null;
				// Flags setSortColumn so the sort column is looked up again under the new order.
				simpleTable.setSortOrder((KeyedObject)value);
				// the sort column is re-applied after the new sort order
				if (changes != null) {
					changes.add(Changes.setSortColumn);
				}
				ActionQueue.invalidate(this);
			} else if ("externalSorting".equals(propertyName)) {
				assert value != null;
				simpleTable.setExternalSorting((Boolean)value);
				ActionQueue.invalidate(this);
			} else if ("noDataMessage".equals(propertyName)) {
				simpleTable.setNoDataMessage((String)value);
				ActionQueue.invalidate(this);
			} else {
				super.setImpl(property, propertyName, value);
			}
		} finally {
			// Reports a grouped change for every branch before the lock is released.
			if (changes != null) {
				addGroupedChange();
			}
			lock.unlock();
		}
	}

	@NotNull
	@SuppressWarnings("unchecked")
	public List<BaseLeafColumn> getColumns() {
		return (List<BaseLeafColumn>)simpleTable.getTableSupport().getTableColumns();
	}

	@Override
	protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
		LargeTableSupport tableSupport = simpleTable.getTableSupport();
		if ("sortOrder".equals(propertyName)) {
			return tableSupport.getSortOrder();
		} else if ("sortColumnId".equals(propertyName)) {
			int newSortColumn = tableSupport.getSortColumn();
			// Returns null for -1 or an index past the current column count.
			if (newSortColumn >= 0 && newSortColumn < tableSupport.getTableColumns().size()) {
				return ((BaseLeafColumn)tableSupport.getTableColumns().get(newSortColumn)).getId();
			}
			return null;
		}
		return super.getImpl(property, propertyName, locale);
	}

	@NotNull
	public View getCurrentCellEditor()  {
		return currentCellEditor;
	}

	@Override
	public void handleEvent(@NotNull String eventName, Object... arguments)  {
		// Any event other than "finished" throws IllegalStateException.
		if ("finished".equals(eventName)) {
			ActionQueue.invalidate(this);
			simpleTable.closeEditorAction();
		} else {
			throw new IllegalStateException("Unknown Event name: " + eventName);
		}
	}

}
