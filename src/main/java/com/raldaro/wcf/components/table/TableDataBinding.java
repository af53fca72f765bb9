/*
 * Defines the callback that a TableData constructor calls to fill the new table from a component
 * context.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

public interface TableDataBinding
{
  /**
   * A RuntimeValueException thrown here propagates out of the TableData constructor.
   */
  public void fillDataTable(TableData td, ComponentContext context) throws RuntimeValueException;
}
