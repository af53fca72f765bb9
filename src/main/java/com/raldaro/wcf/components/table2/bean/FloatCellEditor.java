/*
 * Float variant of the decimal cell editor: it converts parsed numbers with floatValue, reports
 * the type name "Float", and takes its type bounds from the Float constants.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FloatCellEditor extends DecimalCellEditor<Float> {
  public FloatCellEditor(@NotNull String name, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
    super(name, hAlign, editorConfig);
  }

  @NotNull
  @Override
  protected Float convertNumber(@NotNull Number number) {
    // floatValue may round, e.g. a Double 0.1 becomes the nearest float, 0.100000001490116...
    return number.floatValue();
  }

  @Nullable
  @Override
  public Number getConfiguredMin() {
    return min;
  }

  @Nullable
  @Override
  public Number getConfiguredMax() {
    return max;
  }

  @NotNull
  @Override
  public String getType() {
    return "Float";
  }

  @NotNull
  @Override
  public Number getTypeMin() {
    return Float.MIN_VALUE;
  }

  @NotNull
  @Override
  public Number getTypeMax() {
    return Float.MAX_VALUE;
  }
}
