/*
 * Byte variant of the integer cell editor: it narrows parsed numbers with byteValue, reports the
 * type name "Byte", and bounds the client validator to 0..127, or -128..127 when negatives are
 * allowed.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ByteCellEditor extends NonDecimalCellEditor<Byte> {
  public ByteCellEditor(@NotNull String name, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
    super(name, hAlign, editorConfig);
  }

  @NotNull
  @Override
  protected Byte convertNumber(@NotNull Number number) {
    // byteValue narrows by keeping the low eight bits, e.g. 300 becomes 44 (300 - 256).
    return number.byteValue();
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
    return "Byte";
  }

  @NotNull
  @Override
  public Number getTypeMin() {
    // Both branches are byte constants, so the result boxes as a Byte.
    return allowNegative ? Byte.MIN_VALUE : 0;
  }

  @NotNull
  @Override
  public Number getTypeMax() {
    return Byte.MAX_VALUE;
  }
}
