/*
 * Groups consecutive table columns under one optional header. setDataBinding parses the group's
 * column entries and registers each new column both with the owning ArrayTableDataBinding and with
 * this group. The binding's column order therefore follows group order, and getNumColumns gives
 * the span of this group's header.
 */
package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.ArrayList;
import java.util.List;

public class ArrayTableDataBindingGroup {

  protected RuntimeValue header;
  protected List<ArrayTableDataBindingColumn> columns;

  public int getNumColumns() {
    if (columns == null) {
      return 0;
    }
    return columns.size();
  }

  /**
   * Returns null when the group has no header, and the binding passes that null into the group
   * header it builds.
   */
  public DataPoint getHeaderDataPoint(ComponentContext componentContext, TimeRange timeRange) {
    if (this.header == null) {
      return null;
    }
    return this.header.getDataPoint(componentContext, timeRange);
  }

  public void setDataBinding(ArrayTableDataBinding rtdb, ConfigDataObject group) {
    if (group.isSet("header")) {
      this.header = (RuntimeValue) group.get("header");
    }
    if (group.isSet("columns")) {
      List<ConfigDataObject> columnsList = group.getList("columns");
      for (ConfigDataObject column : columnsList) {
        ArrayTableDataBindingColumn rtdbc = new ArrayTableDataBindingColumn();
        rtdbc.setDataBinding(column);
        // The same column object goes into both lists, so the binding's grid and this group's span
        // count stay in step.
        rtdb.addColumn(rtdbc);
        this.addColumn(rtdbc);
      }
    }
  }

  public void addColumn(ArrayTableDataBindingColumn column) {
    if (this.columns == null) {
      this.columns = new ArrayList<ArrayTableDataBindingColumn>();
    }
    this.columns.add(column);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    if (this.header != null) {
      sb.append("\theader: ").append(this.header).append('\n');
    }
    for (int i = 0; this.columns != null && i < this.columns.size(); i++) {
      sb.append("\tcolumns[").append(i).append("]:\n");
      sb.append('\t').append(this.columns.get(i));
    }
    if (sb.length() == 0) {
      sb.append("\tNo bindings for this group\n");
    }
    return sb.toString();
  }
}
