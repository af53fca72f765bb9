/*
 * Evaluates its single operand in the given frame and returns the type that TypeUtils reports for
 * the resulting value, so a type becomes an ordinary runtime value.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.ui.core.data.TypeUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeOf extends Unary {
  public TypeOf(@NotNull Expression expression) {
    super(expression);
  }

  @Nullable
  public Object getValue(@NotNull Object... frame) throws EvaluationException {
    return TypeUtils.getType(expression.getValue(frame));
  }
}
