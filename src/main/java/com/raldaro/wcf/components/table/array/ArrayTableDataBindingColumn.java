/*
 * Holds one column's header, footer, values and sort-order bindings, read from a column config
 * entry, and copies that column's evaluated values into one column of a shared body grid. The
 * binding sizes the grid from getRowsCount and then fills it with fillTableColumn, and both
 * evaluate the values with the same context and time range.
 */
package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.TableDataBindingColumn;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import java.util.ArrayList;
import java.util.List;

public class ArrayTableDataBindingColumn implements TableDataBindingColumn {

  protected RuntimeValue header;
  protected RuntimeValue footer;
  protected RuntimeValue allValues;
  /**
   * Comparisons built from sort-order items; the owning binding sets this to null when none of
   * them resolves to a column.
   */
  protected List<ColumnComparison> sortOrder;
  protected String id;

  public String getId() {
    return this.id;
  }

  public void setDataBinding(ConfigDataObject column) {
    if (column.isSet("header")) {
      this.header = (RuntimeValue) column.get("header");
    }

    if (column.isSet("values")) {
      this.allValues = (RuntimeValue) column.get("values");
    }

    // Items without a column-id are skipped, so the list can end up empty; the descending flag is
    // true only when order is "D".
    if (column.isSet("sort-order")) {
      List<ConfigDataObject> list = column.getList("sort-order");
      this.sortOrder = new ArrayList<ColumnComparison>();
      for (ConfigDataObject item : list) {
        if (item.isSet("column-id")) {
          String columnId = item.getString("column-id");
          String aOrD = item.getEnumValue("order");
          this.sortOrder.add(new ColumnComparison(columnId, "D".equals(aOrD)));
        }
      }
    }

    if (column.isSet("id")) {
      this.id = column.getString("id");
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(256);
    if (this.id != null) {
      sb.append("\tid: ").append(id).append('\n');
    }
    if (this.allValues != null) {
      sb.append("\tallValues: ").append(this.allValues).append('\n');
    }
    if (this.header != null) {
      sb.append("\theader: ").append(this.header).append('\n');
    }
    if (this.footer != null) {
      sb.append("\tfooter: ").append(this.footer).append('\n');
    }
    if (this.sortOrder != null) {
      sb.append("\tsortOrder: ").append(this.sortOrder).append('\n');
    }
    if (sb.length() == 0) {
      sb.append("\tNo bindings for this column\n");
    }
    return sb.toString();
  }

  /**
   * Counts the values: a List gives its size, any other non-null value gives 1, and null or a
   * failed evaluation gives 0.
   */
  public int getRowsCount(ComponentContext componentContext, TimeRange timeRange) {
    int rows = 0;
    if (this.allValues != null) {
      Object oValue = null;
      try {
        oValue = this.allValues.getValue(componentContext, timeRange);
      } catch (RuntimeValueException e) {
      }
      if (oValue != null) {
        rows = (oValue instanceof List) ? ((List) oValue).size() : 1;
      }
    }
    return rows;
  }

  /**
   * Callers must pass only a column that has values. Writes column col of every row; rows past the
   * available points get NULL_VALUE, e.g. 3 rows and 2 points leave row 2 as NULL_VALUE, while
   * surplus points are dropped.
   */
  public void fillTableColumn(ComponentContext componentContext, DataPoint[][] myData, int col, TimeRange timeRange) {
    int numRows = myData.length;
    DataPoint[] points = this.allValues.getDataPoints(componentContext, timeRange);
    for (int row = 0; row < numRows; row++) {
      DataPoint dataPoint = (row < points.length) ? points[row] : SimpleDataPoint.NULL_VALUE;
      myData[row][col] = dataPoint;
    }
  }

}
