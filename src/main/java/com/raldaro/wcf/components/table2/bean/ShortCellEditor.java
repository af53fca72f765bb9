package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An editor for cells holding a Short. */
public class ShortCellEditor extends NonDecimalCellEditor<Short> {
  public ShortCellEditor(@NotNull String name, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
    super(name, hAlign, editorConfig);
  }

  @NotNull
  @Override
  protected Short convertNumber(@NotNull Number number) {
    // shortValue keeps only the low 16 bits; for example, the long 65537 becomes 1.
    return number.shortValue();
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
    return "Short";
  }

  @NotNull
  @Override
  public Number getTypeMin() {
    // Without negatives the range is 0..32767.
    return allowNegative ? Short.MIN_VALUE : 0;
  }

  @NotNull
  @Override
  public Number getTypeMax() {
    return Short.MAX_VALUE;
  }
}
