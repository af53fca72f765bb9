/*
 * Keeps the server-side state of a table view: which block of rows and which columns the client
 * shows, the sort state, and a set of pending render flags in renderItems. Client requests come in
 * through applyNewSort, setLayoutParameters, setVisibleCells and acceptNewColumnOrder. These
 * update the scroll, column or sort state and add flags. getColumnData and getViewData then read
 * the flags, put only the matching data into client maps, and remove most of the flags they
 * handle. A sort runs as a SortAction on the session task queue, and at most one is tracked at a
 * time under runningProcessLock. Subclasses supply sorting, selection rendering and listener
 * removal.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.ui.core.services.task.QueueType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseSimpleTable {
  /**
   * Looked up once for the class and used only to start sort actions.
   */
  private final static TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

  /**
   * Each constant marks one piece of client data to send on the next getColumnData or getViewData
   * call; most are removed once emitted.
   */
  protected enum RenderItem {
    renderSortInfo, renderCellEditor, closeEditorAction, renderColumnsInfo,
    renderRowsInfo, renderAllowDrop, renderFirstVisibleRowInfo, renderSelection, renderScrollData, makeSelectionVisible
  }

  private LargeTableSupport tableSupport;
  
  protected CellContainer container;
  protected String noDataMessage;
  
  /**
   * Stays -1 until setLayoutParameters runs; rows are rendered only while it is above zero.
   */
  protected int cachedRowCount = -1;
  protected int firstVisibleRow = 0;
  /**
   * First row index of the block of rows last sent to the client; -1 until a start range is
   * calculated.
   */
  protected int rowCurrentStartRange = -1;
  /**
   * The visible column window stays -1 until the client reports it, and rows are not rendered
   * while lastVisibleColumn is negative.
   */
  protected int firstVisibleColumn = -1;
  protected int lastVisibleColumn = -1;
  
  private int rowHeight;
  private boolean externalSorting;
  protected final EnumSet<RenderItem> renderItems = EnumSet.noneOf(RenderItem.class);
  private boolean useBorder = true;
  private boolean useGrid = true;

  private SortAction runningProcess;
  /**
   * Handed out by getDataAccessLock; nothing in this class acquires it.
   */
  private final Lock dataAccessLock = new ReentrantLock();
  /**
   * Guards every read and write of runningProcess.
   */
  private final Object runningProcessLock = new Object();

  /**
   * Flags the headers, sort info, row count, first visible row and selection, so the first render
   * calls send a full picture.
   */
  protected BaseSimpleTable(@NotNull LargeTableSupport tableSupport, @NotNull CellContainer container) {
    this.tableSupport = tableSupport;
    this.container = container;

    renderItems.add(RenderItem.renderColumnsInfo);
    renderItems.add(RenderItem.renderSortInfo);
    
    renderRenderFirstVisibleRowInfo();
    renderRowsInfo();
    makeSelectionVisible();
    renderSelection();
  }

  /**
   * Clicking the current sort column flips its order; clicking another column makes it the sort
   * column and takes the order from the "sortOrder" entry of its first sort key. If the column has
   * no sort keys, nothing changes and no sort runs.
   */
  public void applyNewSort(@NotNull Map<String, ?> args) {
    int newSortColumn = ((Number) args.get("sortColumn")).intValue();
    TableModel model = tableSupport.getModel();
    List<Writable> keys = model.getSortKeys(newSortColumn);
    if (!keys.isEmpty()) {
      KeyedObject newSortOrder;
      if (newSortColumn == tableSupport.getSortColumn()) {
        newSortOrder = TableSupport.getOppositeSortOrder(tableSupport.getSortOrder());
      } else {
        setSortColumn(newSortColumn);
        newSortOrder = (KeyedObject) keys.get(0).get("sortOrder");
      }
      assert newSortOrder != null;
      setSortOrder(newSortOrder);
      sort();
    }
  }

  @NotNull
  public Lock getDataAccessLock() {
    return dataAccessLock;
  }

  public abstract void sort();

  /**
   * Cancels the previous process and records the new one under the lock, then starts the new one
   * outside the lock on the current session's queue.
   */
  public void startSortProcess(@NotNull SortAction process) {
    synchronized (runningProcessLock) {
      if (runningProcess != null) {
        runningProcess.cancel();
      }
      runningProcess = process;
    }

    RuntimeContext context = ContextManager.getContext();
    TASK_MANAGER_SERVICE.start(process, context.getSessionId(), QueueType.SESSION);
  }

  public void stopSortProcess() {
    synchronized (runningProcessLock) {
      if (runningProcess != null) {
        runningProcess.cancel();
      }
      runningProcess = null;
    }
  }

  /**
   * Clears the field only if it still holds this exact process, so a finishing old sort never
   * drops a newer one.
   */
  protected void removeSortProcess(@NotNull SortAction process) {
    synchronized (runningProcessLock) {
      if (runningProcess == process) {
        runningProcess = null;
      }
    }
  }

  public abstract void removeListeners();

  @NotNull
  public LargeTableSupport getTableSupport() {
    return tableSupport;
  }

  public boolean isExternalSorting() {
    return externalSorting;
  }

  public void setExternalSorting(boolean externalSorting) {
    this.externalSorting = externalSorting;
  }

  @NotNull
  public CellContainer getContainer() {
    return container;
  }

  /**
   * For example, with 100 cached rows and a model of 40 rows this returns 40. Before layout it
   * returns -1, because cachedRowCount is still -1.
   */
  public int getEffectiveRowCount() {
    return Math.min(cachedRowCount, tableSupport.getModel().getRowCount());
  }

  public void setFirstVisibleColumn(int firstVisibleColumn) {
    this.firstVisibleColumn = firstVisibleColumn;
  }

  public void setLastVisibleColumn(int lastVisibleColumn) {
    this.lastVisibleColumn = lastVisibleColumn;
  }

  public int getFirstVisibleColumn() {
    return firstVisibleColumn;
  }

  public int getLastVisibleColumn() {
    return lastVisibleColumn;
  }

  public int getRowCurrentStartRange() {
    return rowCurrentStartRange;
  }

  public void renderRowsInfo() {
    renderItems.add(RenderItem.renderRowsInfo);
  }

  public void renderRenderFirstVisibleRowInfo()
  {
    renderItems.add(RenderItem.renderFirstVisibleRowInfo);
  }

  public void renderColumnsInfo() {
    renderItems.add(RenderItem.renderColumnsInfo);
  }

  public void renderSelection() {
    renderItems.add(RenderItem.renderSelection);
  }

  public void makeSelectionVisible() {
    renderItems.add(RenderItem.makeSelectionVisible);
  }

  public void closeEditorAction() {
    renderItems.add(RenderItem.closeEditorAction);
  }

  public void renderScrollData() {
    renderItems.add(RenderItem.renderScrollData);
  }

  public void setCachedRowCount(int cachedRowCount) {
    this.cachedRowCount = cachedRowCount;
  }

  public int getCachedRowCount() {
    return cachedRowCount;
  }

  /**
   * cachedRowCount must be stored before calculateStartRange runs, because the range is derived
   * from it.
   */
  public void setLayoutParameters(@NotNull Map<String, ?> args) {
    cachedRowCount = ((Number) args.get("cachedRowCount")).intValue();

    firstVisibleColumn = ((Number) args.get("firstVisibleColumn")).intValue();
    rowCurrentStartRange = calculateStartRange();
    setLastVisibleColumn(((Number) args.get("lastVisibleColumn")).intValue());
    renderScrollData();
  }

  /**
   * Centres a block of cachedRowCount rows on firstVisibleRow and clamps it to the model. Example:
   * cache 100, first visible row 500, model 520 rows: av = 75, start = 500 - 37 = 463, end =
   * min(563, 520) = 520, so the start is 520 - 100 = 420. An empty model is treated as one row,
   * which gives 0. The long casts keep the sums from overflowing int.
   */
  private int calculateStartRange() {
    int av = cachedRowCount - cachedRowCount / 4;
    int tmpStart = (int) Math.max((long) firstVisibleRow - av / 2, 0L);
    TableModel model = tableSupport.getModel();
    int tmpStartEnd = (int) Math.min((long) tmpStart + cachedRowCount, (long) Math.max(model.getRowCount(), 1));
    tmpStart = (int) Math.max(0L, (long) tmpStartEnd - cachedRowCount);
    return tmpStart;
  }

  /**
   * Each key in changes is a new column position and its value is the index of the leaf now shown
   * there. Returns a map from parent id (null for top level) to the ids of its children, in
   * first-seen order.
   */
  @NotNull
  public Map<String, Set<String>> acceptNewColumnOrder(@NotNull Map<String, ?> args) {
    Map<String, Long> changes = (Map<String, Long>) args.get("changes");
    int oldSortColumn = tableSupport.getSortColumn();
    if (oldSortColumn != -1) {
      // The inverted lookup finds the new position whose value is the old sort column. The result
      // goes straight to tableSupport, so no sortColumnId event is emitted here.
      DualHashBidiMap reverseChanges = new DualHashBidiMap(changes);
      String newSortColumn = (String) reverseChanges.getKey((long) oldSortColumn);
      if (newSortColumn != null) {
        tableSupport.setSortColumn(Integer.valueOf(newSortColumn));
      }
    }

    List<? extends BaseLeafColumn> columns = tableSupport.getTableColumns();
    Map<String, Set<String>> parents = new LinkedHashMap<>();

    for (int i = 0; i < columns.size(); i++) {
      Long newIndex = changes.get(String.valueOf(i));
      BaseLeafColumn leafColumn;
      // A missing or out-of-range index keeps the leaf at its own position.
      if (newIndex != null && newIndex >= 0 && newIndex < columns.size()) {
        int newIndexInt = newIndex.intValue();
        leafColumn = columns.get(newIndexInt);
      } else {
        leafColumn = columns.get(i);
      }


      // Walks from the leaf up to the root, adding each element to its parent's set; the sets drop
      // groups already reached through an earlier leaf.
      ColumnElement aColumn = leafColumn;
      do {
        ColumnElement parent = aColumn.getParent();
        String key = parent != null ? parent.getId() : null;
        Set<String> set = parents.get(key);
        if (set == null) {
          set = new LinkedHashSet<>();
          parents.put(key, set);
        }
        set.add(aColumn.getId());

        aColumn = parent;
      } while (aColumn != null);
    }

    renderItems.add(RenderItem.renderColumnsInfo);
    return parents;
  }

  /**
   * firstVisibleRow is always updated, but the row block is recomputed only when "renderRows" is
   * present. The column window only widens: with window 2..5 and a report of 3..7, the first
   * column stays 2 and the last becomes 7. Returns true if any scroll data was flagged.
   */
  public boolean setVisibleCells(@NotNull Map<String, ?> args) {
    firstVisibleRow = ((Number) args.get("firstVisibleRow")).intValue();

    boolean changed = false;

    Object renderRows = args.get("renderRows");
    if (renderRows != null) {
      rowCurrentStartRange = calculateStartRange();
      renderScrollData();
      changed = true;
    }

    int newFirstVisibleColumn = ((Number) args.get("firstVisibleColumn")).intValue();
    if (newFirstVisibleColumn < firstVisibleColumn) {
      firstVisibleColumn = newFirstVisibleColumn;
      renderScrollData();
      changed = true;
    }

    int newLastVisibleColumn = ((Number) args.get("lastVisibleColumn")).intValue();
    if (newLastVisibleColumn > lastVisibleColumn) {
      setLastVisibleColumn(newLastVisibleColumn);
      renderScrollData();
      changed = true;
    }

    return changed;
  }

  /**
   * Returns an empty map unless column info is pending; renderColumnsInfo clears that flag.
   */
  @NotNull
  public Map<String, Object> getColumnData() {
    Map<String, Object> data = new LinkedHashMap<>();
    if (renderItems.contains(RenderItem.renderColumnsInfo)) {
      renderColumnsInfo(data);
      data.put("useGrid", useGrid);
      data.put("useBorder", useBorder);
      data.put("rowHeight", rowHeight + "px");
      data.put("droppable", container.isDroppable());

      renderSelectionPolicy(data);
    }
    return data;
  }

  /**
   * The order matters. A first-row reset can trigger, and a revised first row can flag scroll
   * data, before the rows block below checks its flags, so rows go out in the same call.
   */
  @NotNull
  public Map<String, Object> getViewData() {
    Map<String, Object> data = new LinkedHashMap<>();

    TableModel model = tableSupport.getModel();
    if (renderItems.contains(RenderItem.renderRowsInfo)) {
      // The start range can point past the data, for example after rows were removed; the view
      // then jumps back to the top.
      if (rowCurrentStartRange >= model.getRowCount()) {
        firstVisibleRow = 0;
        rowCurrentStartRange = 0;
        renderRenderFirstVisibleRowInfo();
      }

      // The first visible row goes out only together with row info; otherwise its flag stays
      // pending.
      if (renderItems.remove(RenderItem.renderFirstVisibleRowInfo))
      {
        data.put("firstVisibleRow", firstVisibleRow);
      }
    }

    // Before layout, cachedRowCount is still -1, so this flag stays pending. reviseFirstVisibleRow
    // is expected to return true when it moved firstVisibleRow.
    if (cachedRowCount > 0 && renderItems.remove(RenderItem.makeSelectionVisible)) {
      if (reviseFirstVisibleRow()) {
        renderScrollData();
        data.put("firstVisibleRow", firstVisibleRow);
      }
    }

    if (renderItems.contains(RenderItem.renderRowsInfo) || renderItems.contains(RenderItem.renderScrollData)) {
      if (renderItems.remove(RenderItem.renderRowsInfo)) {
        data.put("rowCount", model.getRowCount());
      }

      // In empty-row mode, the client gets the no-data message, or true when no message is set,
      // instead of rows.
      if (container.useEmptyRow()){
        data.put("noData", noDataMessage != null ? noDataMessage : true);
      } else {
        if (cachedRowCount > 0 && lastVisibleColumn >= 0) {
          renderRows(data);
        }
      }
      // Cleared even when no rows were rendered, for example before the column window is known.
      renderItems.remove(RenderItem.renderScrollData);
    }

    if (renderItems.remove(RenderItem.renderCellEditor)) {
      View view = model.getCurrentCellEditor();
      ActionQueue.invalidate(view);
      Map<String, Object> clientSpec = (Map<String, Object>) view.getClientSpec();
      data.put("cellEditor", clientSpec);
    }

    if (renderItems.remove(RenderItem.renderSortInfo)) {
      renderSortInfo(data);
    }

    if (renderItems.remove(RenderItem.renderAllowDrop)) {
      renderAllowDrop(data);
    }

    if (renderItems.remove(RenderItem.closeEditorAction)) {
      data.put("closeEditorAction", true);
    }

    if (renderItems.remove(RenderItem.renderSelection)) {
      renderSelectionOptions(data);
    }
    return data;
  }

  protected void renderAllowDrop(@NotNull Map<String, Object> data) {
    data.put("allowDropInfos", container.getAllowDropInfos());
  }

  protected abstract boolean reviseFirstVisibleRow();

  protected abstract void renderSelectionPolicy(@NotNull Map<String, Object> data);

  /**
   * A quarter of the cached rows is counted as the viewport: with 100 cached rows and first row
   * 40, rows 40 to 64 are visible. With fewer than 4 cached rows, nothing counts as visible.
   */
  protected boolean isRowVisible(int index) {
    int visibleRows = cachedRowCount / 4;
    if (visibleRows <= 0)
      return false;
    return index >= firstVisibleRow && index < firstVisibleRow + visibleRows;
  }

  /**
   * The event and the flag happen only when tableSupport reports an actual change.
   */
  public void setSortOrder(@NotNull KeyedObject sortOrder) {
    if (tableSupport.setSortOrder(sortOrder)) {
      container.emitPropertyChanged("sortOrder", sortOrder);
      renderItems.add(RenderItem.renderSortInfo);
    }
  }

  /**
   * Also flags column info, because the header marked as sorted may change. The index must be
   * valid for getTableColumns.
   */
  public void setSortColumn(int sortColumn) {
    if (tableSupport.setSortColumn(sortColumn)) {
      BaseLeafColumn columnElement = tableSupport.getTableColumns().get(sortColumn);
      container.emitPropertyChanged("sortColumnId", columnElement.getId());

      renderItems.add(RenderItem.renderSortInfo);
      renderItems.add(RenderItem.renderColumnsInfo);
    }
  }

  /**
   * Sends only the first character of the order's text. The sort header is the nearest element,
   * starting at the leaf and moving up through its parents, that has a header.
   */
  private void renderSortInfo(@NotNull Map<String, Object> data) {
    int sortColumn = tableSupport.getSortColumn();
    data.put("sortColumn", sortColumn);
    data.put("sortOrder", tableSupport.getSortOrder().toString().substring(0, 1));

    if (sortColumn != -1) {
      for (ColumnElement tc = tableSupport.getTableColumns().get(sortColumn); tc != null; tc = tc.getParent()) {
        if (tc.hasHeader()) {
          data.put("sortHeaderId", tc.getId());
          break;
        }
      }
    }
  }

  /**
   * Builds one config per column element per header level. Each config holds its leaf indexes, its
   * child ids that have headers, its spans, its parent and whether it is clickable.
   */
  private void renderColumnsInfo(@NotNull Map<String, Object> data) {
    renderItems.remove(RenderItem.renderColumnsInfo);
    renderSortInfo(data);

    int sortColumn = tableSupport.getSortColumn();
    TableModel model = tableSupport.getModel();

    Map<String, Map<String, Object>> headers = new LinkedHashMap<>();
    int levels = tableSupport.getHeaderRowsCount();
    for (int level = 0; level < levels; level++) {
      List<ColumnElement> elements = tableSupport.getColumnElements(level);
      for (ColumnElement colElement : elements) {
        Map<String, Object> headerConfig = new LinkedHashMap<>();

        List<Integer> leafs = new ArrayList<>();
        for (BaseLeafColumn t : tableSupport.getLeafSubColumns(colElement)) {
          leafs.add(t.getIndex());
        }
        headerConfig.put("leafs", leafs);
        headerConfig.put("level", level);

        List<? extends ColumnElement> kids = tableSupport.getChildColumnElements(colElement);
        List<String> kidIds = new ArrayList<>();
        for (ColumnElement kid : kids) {
          if (kid.hasHeader()) {
            kidIds.add(kid.getId());
          }
        }
        headerConfig.put("kids", kidIds);

        boolean hasNonNullHeaders = tableSupport.hasNonNullHeaders(colElement);
        Boolean clickable = null;
        // A leaf's own clickable setting decides, unless external sorting is off and the setting
        // is null or true; then the model's sortability decides. A group without non-null headers
        // is treated the same way through its first leaf.
        if (colElement instanceof BaseLeafColumn) {
          clickable = ((BaseLeafColumn) colElement).clickable();
          if (!externalSorting && (clickable == null || clickable)) {
            clickable = model.isSortable(((BaseLeafColumn) colElement).getIndex());
          }
        } else if (!hasNonNullHeaders) {
          BaseLeafColumn column = tableSupport.getLeafSubColumns(colElement).get(0);
          clickable = column.clickable();
          if (!externalSorting && (clickable == null || clickable)) {
            clickable = model.isSortable(column.getIndex());
          }
        }

        // A group without non-null headers spans down to the last level: with 3 levels, one at
        // level 1 gets spanRow 2.
        headerConfig.put("spanRow", hasNonNullHeaders ? 1 : levels - level);
        headerConfig.put("spanCol", tableSupport.getSpanColumnCount(colElement));
        // Merged after the computed keys, so the header spec wins on a name clash with them, but
        // parentId and clickable are written afterwards.
        headerConfig.putAll(colElement.getHeaderClientSpec());

        ColumnElement parent = colElement.getParent();
        if (parent != null) {
          headerConfig.put("parentId", parent.getId());
        }
        headerConfig.put("clickable", clickable != null && clickable);

        if (!hasNonNullHeaders && sortColumn == leafs.get(0)) {
          data.put("sortHeaderId", colElement.getId());
        }
        headers.put(colElement.getId(), headerConfig);
      }
    }

    data.put("headers", headers);
    List<String> topLevelKidIds = new ArrayList<>();
    for (ColumnElement element : tableSupport.getTopLevelElements()) {
      topLevelKidIds.add(element.getId());
    }
    data.put("topLevelHeaders", topLevelKidIds);

    List<? extends BaseLeafColumn> leafs = tableSupport.getTableColumns();
    List<Map<String, Object>> columnSizing = new ArrayList<>(leafs.size());
    for (BaseLeafColumn leaf : leafs) {
      Map<String, Object> sizing = leaf.getClientSpec();
      columnSizing.add(sizing);
    }
    data.put("columnSizing", columnSizing);

  }

  /**
   * Sends rows from rowCurrentStartRange up to the effective row count, capped by the model; for
   * example, start 420, 100 effective rows and 520 model rows give rows 420 to 519. Columns are
   * clamped to the existing leaves.
   */
  private void renderRows(@NotNull Map<String, Object> data) {
    assert cachedRowCount > 0 : "cachedRowCount should not be negative";
    TableModel model = tableSupport.getModel();

    List<Object> rowsData = new ArrayList<>(getEffectiveRowCount());

    assert firstVisibleColumn <= lastVisibleColumn : "firstVisibleColumn <= lastVisibleColumn fails";

    List<? extends BaseLeafColumn> leafs = tableSupport.getTableColumns();
    int colCount = leafs.size();
    int fromColumn = Math.max(firstVisibleColumn, 0);
    int toColumn = Math.min(lastVisibleColumn, colCount - 1);
    int rowEnd = (int) Math.min((long) rowCurrentStartRange + getEffectiveRowCount(), (long) model.getRowCount());

    for (int rowIndex = rowCurrentStartRange; rowIndex < rowEnd; rowIndex++) {
      List<Map<String, Object>> cells = new ArrayList<>(colCount);
      for (int colIndex = fromColumn; colIndex <= toColumn; colIndex++) {
        View view = model.getCellView(rowIndex, colIndex);
        // Null views are skipped, so a row can hold fewer cells than columns; columnIndex lets the
        // client place each cell.
        if (view != null) {
          ActionQueue.invalidate(view);
          Map<String, Object> clientSpec = (Map<String, Object>) view.getClientSpec();
          clientSpec.put("columnIndex", colIndex);
          clientSpec.put("cellEditable", model.isCellEditable(rowIndex, colIndex));
          cells.add(clientSpec);
        }
      }

      Object singleSelectionItem = getSingleSelectionItem();
      Map<String, Object> rowData = createRowData(rowIndex, cells, singleSelectionItem);
      rowsData.add(rowData);
    }
    data.put("rows", rowsData);
    data.put("rowCurrentStartRange", rowCurrentStartRange);
    // Rows already carry their selection state, so a separate selection render is dropped. Sort
    // info is sent along as well.
    renderItems.remove(RenderItem.renderSelection);

    renderSortInfo(data);
  }

  /**
   * Subclasses can override this to add keys, using singleSelectionItem if they need it.
   */
  @NotNull
  protected Map<String, Object> createRowData(int rowIndex, @NotNull List<Map<String, Object>> cells, @Nullable Object singleSelectionItem) {
    Map<String, Object> rowData = new LinkedHashMap<>();
    rowData.put("rowIndex", rowIndex);
    rowData.put("cells", cells);

    TableModel model = tableSupport.getModel();
    rowData.put("selectable", model.isSelectable(rowIndex));
    rowData.put("checkable", model.isCheckable(rowIndex));
    return rowData;
  }

  @Nullable
  protected abstract Object getSingleSelectionItem();

  protected abstract void renderSelectionOptions(@NotNull Map<String, Object> data);

  /**
   * rowHeight, useBorder and useGrid are sent with the column data, so changing any of them flags
   * column info; the height is sent as a "px" string.
   */
  public void setRowHeight(int rowHeight) {
    this.rowHeight = rowHeight;
    renderItems.add(RenderItem.renderColumnsInfo);
  }

  public void setUseBorder(boolean value) {
    useBorder=value;
    renderItems.add(RenderItem.renderColumnsInfo);
  }

  public void setUseGrid(boolean value) {
    useGrid=value;
    renderItems.add(RenderItem.renderColumnsInfo);
  }

  public void renderCellEditor() {
    renderItems.add(RenderItem.renderCellEditor);
  }

  public void renderAllowDrop() {
    renderItems.add(RenderItem.renderAllowDrop);
  }

  /**
   * The message is sent through the scroll-data path of getViewData.
   */
  public void setNoDataMessage(String noDataMessage) {
    this.noDataMessage = noDataMessage;
    renderScrollData();
  }
}
