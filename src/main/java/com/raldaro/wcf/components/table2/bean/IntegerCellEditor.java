/*
 * Integer variant of the integer cell editor: it narrows parsed numbers with intValue, reports the
 * type name "Integer", and bounds the client validator to 0..2147483647, or down to -2147483648
 * when negatives are allowed.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegerCellEditor extends NonDecimalCellEditor<Integer> {
  public IntegerCellEditor(@NotNull String name, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
    super(name, hAlign, editorConfig);
  }

  @NotNull
  @Override
  protected Integer convertNumber(@NotNull Number number) {
    // intValue truncates decimals and narrows wider values, e.g. a Long 4294967297 (2^32 + 1)
    // becomes 1.
    return number.intValue();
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
    return "Integer";
  }

  @NotNull
  @Override
  public Number getTypeMin() {
    return allowNegative ? Integer.MIN_VALUE : 0;
  }

  @NotNull
  @Override
  public Number getTypeMax() {
    return Integer.MAX_VALUE;
  }
}
