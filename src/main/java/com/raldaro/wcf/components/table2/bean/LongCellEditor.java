/*
 * Long variant of the integer cell editor: it converts parsed numbers with longValue, reports the
 * type name "Long", and bounds the client validator from 0, or from Long.MIN_VALUE when negatives
 * are allowed, up to Long.MAX_VALUE.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LongCellEditor extends NonDecimalCellEditor<Long> {
  public LongCellEditor(@NotNull String name, @Nullable String hAlign, @Nullable ConfigDataObject editorConfig) {
    super(name, hAlign, editorConfig);
  }

  @NotNull
  @Override
  protected Long convertNumber(@NotNull Number number) {
    // longValue truncates any fractional part, e.g. a Double 7.9 becomes 7.
    return number.longValue();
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
    return "Long";
  }

  @NotNull
  @Override
  public Number getTypeMin() {
    // 0L keeps both branches long, so the result boxes as a Long.
    return allowNegative ? Long.MIN_VALUE : 0L;
  }

  @NotNull
  @Override
  public Number getTypeMax() {
    return Long.MAX_VALUE;
  }
}
