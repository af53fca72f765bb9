/*
 * Filter model contract for tables: decides, within a component context, whether a value is
 * accepted, and matches values chosen from a drop-down.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.filter2.FilterModel;

import org.jetbrains.annotations.NotNull;

public interface TableFilterModel extends FilterModel {
  boolean accept(@NotNull ComponentContext componentContext, @NotNull Object value);

  @NotNull
  MatchingResult acceptFromDropDown(@NotNull ComponentContext componentContext, @NotNull Object value);
}
