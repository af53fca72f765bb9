package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;

/**
 * Interface used by the BooleanCellEditor to find out if a particular line/cell row can be edited
 */
public interface InlineEditableModel {

  /**
   * Is a particular row/cell of a boolean inline editable columns in a table editable?
   *
   * @param context the context
   * @param node  the node or row number
   * @param column the column
   *
   * @return <code>true</code> if editable
   */
  boolean isInlineEditable(@NotNull ComponentContext context,@NotNull Object node, int column);

}
