/*
 * Configuration for a column that shows data, adding to the shared column settings its column
 * index, a context-dependent width, stacking width and extra stacking height, cell wrapping,
 * alignment and font, and horizontal borders.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigColumnDataComponent extends ConfigColumnComponent {
  int getIndex();

  @Nullable
  String getWidth(@NotNull ComponentContext componentContext);

  @Nullable
  String getStackingWidth();

  @Nullable
  String getAdditionalStackingHeight();

  @Nullable
  Boolean isCellNowrap();

  @Nullable
  Alignment getCellAlignment();

  boolean hasHorizontalBorders();

  @Nullable
  TableFont getCellFont();
}
