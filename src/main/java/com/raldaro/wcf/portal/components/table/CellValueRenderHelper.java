/*
 * Turns the cell at a row and column into its output string, with the context type chosen by the
 * implementer; rendering may throw IOException.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface CellValueRenderHelper<T extends ComponentContext> {
  @NotNull
  String getRenderedCellValue(@NotNull T componentContext, int row, int column) throws IOException;
}
