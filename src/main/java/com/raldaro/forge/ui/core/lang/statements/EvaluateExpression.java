/*
 * Statement that evaluates an expression only for its side effects, discards the value and lets
 * execution continue.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EvaluateExpression implements Statement {
  private final CodeContainer container;
  private final int line;
  private final Expression expression;

  public EvaluateExpression(@NotNull Expression expression) {
    this(null, -1, expression);
  }

  public EvaluateExpression(@Nullable CodeContainer container, int line, @NotNull Expression expression) {
    this.container = container;
    this.line = line;
    this.expression = expression;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    expression.getValue(frame);
    // Returning null keeps Immediate moving to the next statement; any value the expression
    // produced is lost.
    return null;
  }

  /**
   * Only the same instance counts as equal in the queue, matching the identity-based hash below.
   */
  public boolean equalsInQueue(@NotNull Action other) {
    return other == this;
  }

  public int hashCodeInQueue() {
    return hashCode();
  }

  @Override
  public String toString() {
    // With no container the description is the word expression; otherwise it is the container
    // followed by the one-based line.
    return container == null ? "expression" : container.toString() + ':' + (line + 1);
  }
}
