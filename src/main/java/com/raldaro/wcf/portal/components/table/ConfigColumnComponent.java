/*
 * Configuration of one table column or column group: its id, the text used for null and error
 * values, header wrapping, alignment and font, vertical borders, and visibility. setVisible takes
 * an untyped value, while isVisible is asked per output type and context, as the text filter does
 * for ajax output.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigColumnComponent {
  @NotNull
  String getId();

  @Nullable
  String getNullRenderer();

  @Nullable
  String getErrorRenderer();

  @Nullable
  Boolean isHeaderNowrap();

  @Nullable
  Alignment getHeaderAlignment();

  boolean hasVerticalBorders();

  @Nullable
  TableFont getHeaderFont();

  boolean isConfigurationVisibleProperty(@NotNull ComponentContext componentContext);

  void setVisible(Object visible);

  boolean isVisible(@NotNull OutputType outputType, @NotNull ComponentContext componentContext);
}
