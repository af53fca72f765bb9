/*
 * Statement that ends the current block by returning its value wrapped in a MutableObject, which
 * Immediate treats as the signal to stop.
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

public class Return implements Statement {
  private final CodeContainer container;
  private final int line;
  private final Expression expression;

  public Return(@Nullable Expression expression) {
    this(null, -1, expression);
  }

  public Return(@Nullable CodeContainer container, int line, @Nullable Expression expression) {
    this.container = container;
    this.line = line;
    this.expression = expression;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    // A return without an expression yields null as its value.
    Object value = null;
    if (expression != null)
      value = expression.getValue(frame);
    // The holder is non-null even when the value is null, which is how a bare return still stops
    // the loop, unlike a statement that returns null.
    return new MutableObject(value);
  }

  /**
   * Only the same instance is equal in the queue.
   */
  public boolean equalsInQueue(@NotNull Action other) {
    return other == this;
  }

  public int hashCodeInQueue() {
    return hashCode();
  }

  @Override
  public String toString() {
    return container == null ? "return" : container.toString() + ':' + (line + 1);
  }
}
