package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;

/**
 * TableModel for supporting "Compare to total" feature. Every model which should support this feature must implement this interface.
 *
 */
public interface ColumnMaxModel {
  /**
   * Returns Max value in column <code>columnIndex</code>.
   *
   * @param columnIndex index of column
   * @param componentContext component context
   * @return max value in column <code>columnIndex</code>
   * @throws TableRenderConfigException if rendering of columnIndex fails
   */
  double getColumnMax(int columnIndex, @NotNull ComponentContext componentContext) throws TableRenderConfigException;

  /**
   * Returns total of Max value in column <code>columnIndex</code>.
   *
   * @param columnIndex index of column
   * @param componentContext component context
   * @return total of Max value in column <code>columnIndex</code>
   * @throws TableRenderConfigException if rendering of columnIndex fails
   */
  double getColumnMaxTotal(int columnIndex, @NotNull ComponentContext componentContext) throws TableRenderConfigException;
}
