package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.LE;

import org.jetbrains.annotations.NotNull;

class LessEqualNode extends ComparisonNode {
  public LessEqualNode(@NotNull final Symbol left, @NotNull final Symbol right) {
    super(left, right);
  }

  @Override
  protected boolean checkResult(final int result) {
    // A zero result passes, as well as negative results. The strict variant in LessNode rejects
    // zero.
    return result <= 0;
  }

  @Override
  @NotNull
  protected Expression buildExpression(
          @NotNull final Expression le,
          @NotNull final Expression re) {
    return new LE(le, re);
  }
}
