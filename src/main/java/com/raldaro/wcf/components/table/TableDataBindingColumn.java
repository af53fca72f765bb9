package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

/**
 * Supplies one table column. It reports its row count and writes its values into the given column
 * index of a body array passed in by the caller. range may apply only with a Time Range Component.
 */
public interface TableDataBindingColumn
{
  /**
   * Get the number of rows for the specified column.
   *
   * @param context Component context.
   * @param range   Time range if RangeUtil is working with a Time Range Component.
   * @return rows count
   */
  public int getRowsCount(ComponentContext context, TimeRange range);

  /**
   * Fill the body table for the specified column
   *
   * @param context Component context.
   * @param body    Body table.
   * @param column  The column number.
   * @param range   Time range if RangeUtil is working with a Time Range Component.
   */
  public void fillTableColumn(ComponentContext context, DataPoint[][] body, int column,
          TimeRange range);

}
