/*
 * Turns a table's configuration into runtime values once, in the constructor, then on each
 * fillDataTable call evaluates them against the component context and a time range. It writes the
 * caption, rows, selection state, body grid, headers, footers, group headers, sort and filter
 * settings into a TableData. Columns are created only through the configured groups, which parse
 * their own column entries and register each column with both the group and this binding, so
 * binding column order is group order, then column order within a group. ArrayTable keeps the
 * current sort column and direction between calls, and ArrayTableBodyComparator orders body rows
 * by a column's resolved sort order.
 */
package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.TableData;
import com.raldaro.wcf.components.table.TableDataBinding;
import com.raldaro.wcf.components.table.TableDataBindingColumn;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.DataSelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayTableDataBinding implements TableDataBinding {

  private static final Log LOG = LogFactory.getLog(ArrayTableDataBinding.class);
  protected ArrayTable rowTable;
  protected RuntimeValue caption;
  /**
   * Falls back to the context's time range when the config sets none; fillDataTable also swaps in
   * the context's range if this is null at fill time.
   */
  protected TimeRange timeRange;
  protected RuntimeValue rows;
  private RuntimeValue showAllSelector;
  /**
   * Filled only through addColumn, which the groups call while the constructor parses them; stays
   * null when no group defines a column.
   */
  protected List<ArrayTableDataBindingColumn> columns;
  protected List<ArrayTableDataBindingGroup> groups;
  /**
   * Selection-context names mapped to their runtime values; created on the first valid item, so
   * null means no valid item was configured.
   */
  protected Map<String, RuntimeValue> contextValues;
  /**
   * Looked up by id at fill time; an id that matches no column makes fillDataTable throw.
   */
  protected String initialSortColumn; // column id
  /**
   * An id that matches no column is logged and ignored at fill time.
   */
  protected String filterColumn; // column id
  protected int filterInputSize;
  /**
   * Set only when the configured value is a DataSelectionRuntimeValue; otherwise a warning is
   * logged and the batch-select settings are not read either.
   */
  private DataSelectionRuntimeValue multipleSelectionRows;
  private boolean multipleSelectionBatchSelect;
  private RuntimeValue multipleSelectionBatchButton;
  protected boolean useImplicitHeaders;
  protected boolean implicitHeadersShowUnits;
  protected boolean autoSelectPolicy;

  public ArrayTableDataBinding(ComponentContext componentContext, ConfigDataObject root, ArrayTable rowTable)
      throws RuntimeValueException {
    this.rowTable = rowTable;
    if (root.isSet("caption")) {
      this.caption = (RuntimeValue) root.get("caption");
    }
    this.timeRange = PropertyAccessor.getTimeRange(componentContext, root, "time-range");
    // No time-range property was configured, so the context's range is used.
    if (this.timeRange == null) {
      this.timeRange = componentContext.getTimeRange();
    }
    boolean requireGranularity = PropertyAccessor.getBoolean(componentContext, root, "require-time-range-granularity");
    // Only applies when granularity is required; a range whose granularity is not -1 is kept as
    // is.
    if (requireGranularity && this.timeRange.getGranularity() == -1L) {
      this.timeRange = this.timeRange.getInstance(-2L, null);
    }

    if (root.isSet("initial-sort-column")) {
      this.initialSortColumn = root.getString("initial-sort-column");
    }
    if (root.isSet("filter-column")) {
      this.filterColumn = root.getString("filter-column");
    }

    this.autoSelectPolicy = !"none".equals(root.getEnumValue("autoSelectPolicy"));

    if (root.isSet("filter-input-size")) {
      this.filterInputSize = root.getInt("filter-input-size");
    }

    if (root.isSet("rows")) {
      this.rows = (RuntimeValue) root.get("rows");
    }

    if (root.isSet("show-all-selector")) {
      this.showAllSelector = (RuntimeValue) root.get("show-all-selector");
    }

    if (root.isSet("multiple-selection-rows")) {
      RuntimeValue msrRV = (RuntimeValue) root.get("multiple-selection-rows");
      if (!(msrRV instanceof DataSelectionRuntimeValue)) {
        LOG.warn("multiple-selection-rows must be bound to a query-selection-rv or context-rv. It is bound to: "
            + msrRV);
      } else {
        multipleSelectionRows = (DataSelectionRuntimeValue) msrRV;
        if (root.isSet("multiple-selection-batch-select")) {
          multipleSelectionBatchSelect = root.getBoolean("multiple-selection-batch-select");
        }
        multipleSelectionBatchButton = (RuntimeValue) root.get("multiple-selection-batch-button");
      }
    }

    // Items lacking a name or value are skipped with a warning; a repeated name keeps the value of
    // its last item, since the map's put replaces earlier entries.
    if (root.isSet("selection-context")) {
      List<ConfigDataObject> list = root.getList("selection-context");
      for (ConfigDataObject scDO : list) {
        if (!scDO.isSet("name") || !scDO.isSet("value")) {
          LOG.warn("selection-context items must include both a name and a value property.");
        } else {
          if (contextValues == null) {
            contextValues = new HashMap<String, RuntimeValue>();
          }
          contextValues.put(scDO.getString("name"), (RuntimeValue) scDO.get("value"));
        }
      }
    }

    // Each group parses its own columns and adds them to this binding through addColumn, so this
    // loop is what populates columns.
    if (root.isSet("groups")) {
      List<ConfigDataObject> groupsList = root.getList("groups");
      for (ConfigDataObject group : groupsList) {
        if (groups == null) {
          groups = new ArrayList<ArrayTableDataBindingGroup>();
        }
        ArrayTableDataBindingGroup rtdbg = new ArrayTableDataBindingGroup();
        rtdbg.setDataBinding(this, group);
        groups.add(rtdbg);
      }
    }

    this.useImplicitHeaders = root.getBoolean("use-implicit-headers");
    this.implicitHeadersShowUnits = root.getBoolean("implicit-headers-show-units");
    // Must run last, after the groups have registered every column, because each sort order names
    // other columns by id.
    this.resolveColumnNumbers();
  }

  /**
   * For each column with a sort order, resolves every comparison's column id to an index in
   * columns, passing the owning column's index. A sort order in which no comparison resolves
   * (every columnNum is -1), including an empty one, is set to null, so that column gets no
   * comparator in fillDataTable and cannot be sorted. A sort order with at least one resolved
   * entry is kept whole, unresolved entries included.
   */
  private void resolveColumnNumbers() {
    for (int i = 0; this.columns != null && i < this.columns.size(); i++) {
      ArrayTableDataBindingColumn column = this.columns.get(i);
      if (column != null && column.sortOrder != null) {
        List<ColumnComparison> sortOrder2 = column.sortOrder;
        boolean isSortOrderValid = false;
        for (ColumnComparison element : sortOrder2) {
          element.resolveColumnNumber(this.columns, i);
          if (element.columnNum != -1) {
            isSortOrderValid = true;
          }
        }
        if (!isSortOrderValid) {
          column.sortOrder = null;
        }
      }
    }
  }

  /**
   * Throws if no column was ever registered, since columns is then null.
   */
  public ArrayTableDataBindingColumn getColumn(int i) {
    return this.columns.get(i);
  }

  public void addColumn(ArrayTableDataBindingColumn column) {
    if (this.columns == null) {
      this.columns = new ArrayList<ArrayTableDataBindingColumn>();
    }
    this.columns.add(column);
  }

  /**
   * Fills data in order: caption, rows, show-all label, context values and multiple selection.
   * Then a single pass over columns builds the body, headers, footers and column comparators,
   * followed by group headers, sorting and the filter column. Returns early without a body grid
   * when rows is configured but yields null or fails, and when there are no columns.
   */
  public void fillDataTable(TableData data, ComponentContext componentContext) throws RuntimeValueException {

    // instanceof is false for null, so this also covers an unset time range.
    if (!(this.timeRange instanceof TimeRange)) {
      LOG.warn("value of time-range property is not a TimeRange, trying to get it from Context");
      this.timeRange = componentContext.getTimeRange();
    }

    if (this.caption != null) {
      data.setCaption(this.caption.getDataPoint(componentContext, this.timeRange));
    }

    if (this.rows != null) {
      Object rowsValue = null;
      // A failure is recorded on data instead of propagating; rowsValue then stays null and the
      // early return below applies.
      try {
        rowsValue = this.rows.getValue(componentContext, this.timeRange);
      } catch (RuntimeValueException e) {
        data.setException(e);
      }

      // With no row value nothing after this point is filled: no show-all label, selection state,
      // body, headers or sorting.
      if (rowsValue == null) {
        data.setBody((DataPoint[][]) null);
        return;
      } else {
        data.setRows(rowsValue);
      }
    }

    if (this.showAllSelector != null) {
      DataPoint showAllSelectorLabel = this.showAllSelector.getDataPoint(componentContext, this.timeRange);
      data.setShowAllSelectorLabel(showAllSelectorLabel);
    }

    if (this.contextValues != null) {
      // Stores the evaluated values rather than the runtime values, so data holds the results for
      // this request.
      Map<String, Object> saveContextValues = new HashMap<String, Object>();
      for (Map.Entry<String, RuntimeValue> e : this.contextValues.entrySet()) {
        RuntimeValue rv = e.getValue();
        Object value = rv.getValue(componentContext, this.timeRange);
        saveContextValues.put(e.getKey(), value);
      }
      data.setContextValues(saveContextValues);
    }

    if (this.multipleSelectionRows != null) {
      Object cv = this.multipleSelectionRows.getValue(componentContext, this.timeRange);
      List<?> list;
      // Normalises to a list: null gives an empty list, a List is used as is, and any other value
      // becomes a one-element list.
      if (cv == null) {
        list = Collections.emptyList();
      } else if (cv instanceof List) {
        list = (List) cv;
      } else {
        list = Collections.singletonList(cv);
      }
      data.setMultipleSelectionRows(list);
      data.setMultipleSelectionBatchSelect(this.multipleSelectionBatchSelect);
      DataPoint buttonName = this.multipleSelectionBatchButton.getDataPoint(componentContext, this.timeRange);
      data.setMultipleSelectionBatchButton(buttonName);
    }

    // Only columns with bound values occupy body columns; the row count is that of the longest
    // column, e.g. columns yielding 3 and 5 values give 5 rows.
    int numDataColumns = getNumDataColumns();
    int numDataRows = getMaxRows(componentContext);
    DataPoint[] headers = null;
    DataPoint[] footers = null;

    if (columns == null) {
      return;
    }

    // Headers and footers are sized to the data-column count but indexed by position in columns,
    // so only the first numHeaders columns get one; with columns [A with values, B without, C
    // with] numHeaders is 2 and C gets neither.
    DataPoint[][] body = new DataPoint[numDataRows][numDataColumns];
    int numHeaders = numDataColumns;
    int dataNum = 0;
    for (int i = 0; i < columns.size(); i++) {
      ArrayTableDataBindingColumn column = columns.get(i);
      if (isDataColumn(column)) {
        // dataNum counts only data columns, so it falls behind i once a column without values has
        // been passed.
        column.fillTableColumn(componentContext, body, dataNum++, this.timeRange);
      }
      DataPoint thisHeader = null;
      if (i < numHeaders && column.header != null) {
        thisHeader = column.header.getDataPoint(componentContext, this.timeRange);
      } else if (this.useImplicitHeaders && i < numHeaders) {
        StringBuilder lastPropertyName = new StringBuilder(64);
        if (body.length > 0) {
          DataPoint[] firstRow = body[0];
          if (i < firstRow.length) {
            DataPoint firstRowCellDP = firstRow[i];
            lastPropertyName.append(StringUtils.trimToEmpty(firstRowCellDP.getResultsLabel(componentContext)));
            if (lastPropertyName.length() > 0 && this.implicitHeadersShowUnits) {
              DataRenderer renderer = firstRowCellDP.getRenderer(componentContext);
              String unit = renderer.getRenderedUnitText(componentContext);
              if (StringUtils.isNotBlank(unit)) {
                lastPropertyName.append(" (").append(unit).append(')');
              }
            }
          }
        }
        thisHeader = new SimpleDataPoint(lastPropertyName.toString());
      }
      if (thisHeader != null) {
        // The array is created and handed to data on the first non-null header, so a table whose
        // columns yield no header never sets headers.
        if (headers == null) {
          headers = new DataPoint[numHeaders];
          data.setHeaders(headers);
        }
        headers[i] = thisHeader;
      }

      if (i < numHeaders && column.footer != null) {
        if (footers == null) {
          footers = new DataPoint[numHeaders];
          data.setFooters(footers);
        }
        footers[i] = column.footer.getDataPoint(componentContext, this.timeRange);
      }

      // Registers a comparator for each sortable column in its unreversed form; the reverse flag
      // is applied only to the active sort below.
      if (column.sortOrder != null) {
        data.setColumnSortOrder(i, new ArrayTableBodyComparator(column.sortOrder, false, componentContext));
      }
    }

    data.setBody(body);

    // done with body, get the real body rows from table data for further processing
    TableData.BodyRow[] realBody = data.getBody();

    // Each group header spans as many columns as that group registered; groups is non-null only
    // after at least one group was parsed, so the array is never empty here.
    if (this.groups != null) {
      TableData.GroupHeader[] groupHeaders = new TableData.GroupHeader[this.groups.size()];
      for (int i = 0; i < this.groups.size(); i++) {
        ArrayTableDataBindingGroup group = this.groups.get(i);
        if (i == 0) {
          data.setGroupHeaders(groupHeaders, true);
        }
        groupHeaders[i] = new TableData.GroupHeader(group.getNumColumns(), group.getHeaderDataPoint(componentContext,
            this.timeRange));
      }
    }

    // A sort column stored on rowTable by an earlier call takes precedence over
    // initial-sort-column; the reverse flag is true only for "Y".
    Integer sortColumnInt = this.rowTable.getCurrentSortColumn();
    int columnNum = -1;
    boolean sortedReversed = false;
    if (sortColumnInt != null) {
      try {
        columnNum = sortColumnInt;
        sortedReversed = "Y".equals(this.rowTable.getCurrentSortReverse());
      } catch (NumberFormatException e) {
      }
    }

    // This throw happens after the body, headers and group headers are already on data.
    if (columnNum == -1 && this.initialSortColumn != null) {
      columnNum = getColumnNumberById(this.initialSortColumn, this.columns);
      if (columnNum == -1) {
        throw new RuntimeValueException("Column id '" + this.initialSortColumn + "' in initial-sort-column not found.");
      }
    }
    // Sorts the body rows in place with the chosen column's comparator and stores the column back
    // on rowTable; a column without a resolved sort order leaves row order and rowTable unchanged.
    if (columnNum >= 0) {
      ArrayTableDataBindingColumn column = this.columns.get(columnNum);
      if (column.sortOrder != null) {
        ArrayTableBodyComparator tbc = new ArrayTableBodyComparator(column.sortOrder, sortedReversed, componentContext);
        Arrays.sort(realBody, tbc);
        data.setSortedOrder(columnNum, tbc.isFirstColumnAscending(), sortedReversed);
        this.rowTable.setCurrentSortColumn(columnNum);
      }
    }

    if (this.filterColumn != null) {
      int i = getColumnNumberById(this.filterColumn, this.columns);
      if (i >= 0) {
        data.setFilterColumn(i);
        data.setFilterInputSize(this.filterInputSize);
      } else {
        LOG.error("Column id '" + this.filterColumn + "' in filter-column not found, it will be ignored.");
      }
    }
  }

  /**
   * Linear search returning the index of the first column whose id equals id, or -1; columns
   * without an id never match, and id itself must be non-null.
   */
  public static int getColumnNumberById(String id, List<ArrayTableDataBindingColumn> columns) {
    for (int i = 0; i < columns.size(); ++i) {
      if (id.equals(columns.get(i).getId())) {
        return i;
      }
    }
    return -1;
  }

  private int getNumDataColumns() {
    int count = 0;
    if (columns == null) {
      return 0;
    }
    for (int num = 0; num < columns.size(); num++) {
      ArrayTableDataBindingColumn column = columns.get(num);
      if (isDataColumn(column)) {
        count++;
      }
    }
    return count;
  }

  /**
   * A column counts as data only when it has a values binding; the cast assumes every column
   * passed in is an ArrayTableDataBindingColumn.
   */
  private static boolean isDataColumn(TableDataBindingColumn column) {
    return ((ArrayTableDataBindingColumn) column).allValues != null;
  }

  /**
   * Evaluates every column's values just to count them, so the values are fetched here and again
   * in fillTableColumn; returns 0 when there are no columns.
   */
  private int getMaxRows(ComponentContext componentContext) {
    int max = 0;
    if (columns == null) {
      return 0;
    }
    for (TableDataBindingColumn column : columns) {
      max = Math.max(max, column.getRowsCount(componentContext, this.timeRange));
    }
    return max;
  }

  /**
   * Appends only the properties that are set, followed by each group's own listing, with no
   * separator between properties.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(64);
    if (this.caption != null) {
      sb.append("caption: ").append(this.caption);
    }
    if (this.rows != null) {
      sb.append("rows: ").append(this.rows);
    }
    if (this.multipleSelectionRows != null) {
      sb.append("multipleSelectionRows: ").append(this.multipleSelectionRows);
    }
    if (this.multipleSelectionBatchSelect) {
      sb.append("multipleSelectionBatchSelect: ").append(this.multipleSelectionBatchSelect);
    }
    if (this.multipleSelectionBatchButton != null) {
      sb.append("multipleSelectionBatchButton: ").append(this.multipleSelectionBatchButton);
    }
    if (this.showAllSelector != null) {
      sb.append("showAllSelector: ").append(this.showAllSelector);
    }
    if (this.initialSortColumn != null) {
      sb.append("initialSortColumn: ").append(this.initialSortColumn);
    }
    if (this.filterColumn != null) {
      sb.append("filterColumn: ").append(this.filterColumn);
    }
    if (this.filterInputSize != 0) {
      sb.append("filterInputSize: ").append(this.filterInputSize);
    }
    for (int i = 0; this.groups != null && i < this.groups.size(); i++) {
      sb.append("groups[").append(i).append("]:\n");
      sb.append(this.groups.get(i));
    }
    return sb.toString();
  }
}
