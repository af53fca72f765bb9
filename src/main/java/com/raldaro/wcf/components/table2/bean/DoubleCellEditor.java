/*
 * Double variant of the decimal cell editor: it converts parsed numbers with doubleValue, reports
 * the type name "Double", and takes its type bounds from the Double constants.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoubleCellEditor extends DecimalCellEditor<Double> {
  public DoubleCellEditor(@NotNull String name, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
    super(name, hAlign, editorConfig);
  }

  @NotNull
  @Override
  protected Double convertNumber(@NotNull Number number) {
    // Any Number subtype is widened to double, e.g. an Integer 5 becomes 5.0.
    return number.doubleValue();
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
    return "Double";
  }

  @NotNull
  @Override
  public Number getTypeMin() {
    return Double.MIN_VALUE;
  }

  @NotNull
  @Override
  public Number getTypeMax() {
    return Double.MAX_VALUE;
  }
}
