package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.LT;

import org.jetbrains.annotations.NotNull;

class LessNode extends ComparisonNode {
  public LessNode(@NotNull final Symbol left, @NotNull final Symbol right) {
    super(left, right);
  }

  @Override
  protected boolean checkResult(final int result) {
    // A zero result fails here. This check and the LT built below must agree on strictness.
    return result < 0;
  }

  @Override
  @NotNull
  protected Expression buildExpression(
          @NotNull final Expression le,
          @NotNull final Expression re) {
    return new LT(le, re);
  }
}
