/*
 * Greater-or-equal operator node that gives ComparisonNode two choices: the test applied to an
 * integer comparison result and the GE expression built from the compiled operands.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GE;

import org.jetbrains.annotations.NotNull;

class GreaterEqualNode extends ComparisonNode {
  public GreaterEqualNode(@NotNull final Symbol left, @NotNull final Symbol right) {
    super(left, right);
  }

  @Override
  protected boolean checkResult(final int result) {
    // True for zero or any positive result; it differs from GreaterNode only at zero.
    return result >= 0;
  }

  @Override
  @NotNull
  protected Expression buildExpression(
          @NotNull final Expression le,
          @NotNull final Expression re) {
    return new GE(le, re);
  }
}
