/*
 * Statement that fills a run of consecutive frame slots from a list of expressions, starting at a
 * fixed index, and always lets execution continue.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Initialize implements Statement {
  private final CodeContainer container;
  private final int line;
  private final int initial;
  private final List<Expression> expressions;

  public Initialize(int initial, @NotNull List<Expression> expressions) {
    this(null, -1, initial, expressions);
  }

  public Initialize(@Nullable CodeContainer container, int line, int initial, @NotNull List<Expression> expressions) {
    this.container = container;
    this.line = line;
    this.initial = initial;
    this.expressions = expressions;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    // Slots are written in list order, so each expression can read values stored by the ones
    // before it. For example, with initial 2 and three expressions, slots 2, 3 and 4 are set.
    int i = initial;
    for (Expression expression : expressions) {
      frame[i] = expression.getValue(frame);
      i++;
    }
    return null;
  }

  /**
   * Only the same instance is equal in the queue, matching the identity-based hash below.
   */
  public boolean equalsInQueue(@NotNull Action other) {
    return other == this;
  }

  public int hashCodeInQueue() {
    return hashCode();
  }

  @Override
  public String toString() {
    return container == null ? "initialize" : container.toString() + ':' + (line + 1);
  }
}
