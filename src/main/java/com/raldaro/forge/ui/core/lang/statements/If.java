/*
 * Statement that evaluates a condition once and runs one of two branch statements in the same
 * environment and frame. It passes the branch's result up, so a Return inside a branch ends the
 * enclosing block.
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

public class If implements Statement {
  private final CodeContainer container;
  private final int line;
  private final Expression condition;
  private final Statement ifTrue;
  private final Statement ifFalse;

  public If(@NotNull Expression condition, @NotNull Statement ifTrue, @Nullable Statement ifFalse) {
    this(null, -1, condition, ifTrue, ifFalse);
  }

  public If(@Nullable CodeContainer container, int line, @NotNull Expression condition, @NotNull Statement ifTrue,
            @Nullable Statement ifFalse) {
    this.container = container;
    this.line = line;
    this.condition = condition;
    this.ifTrue = ifTrue;
    this.ifFalse = ifFalse;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    // Only the Boolean.TRUE instance selects ifTrue; false, null or any other value selects
    // ifFalse.
    Statement statement = condition.getValue(frame) == Boolean.TRUE ? ifTrue : ifFalse;
    // With no else branch and a false condition, nothing runs, and the null result lets execution
    // continue.
    if (statement != null)
      return statement.execute(environment, frame);
    else
      return null;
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
    return container == null ? "if" : container.toString() + ':' + (line + 1);
  }
}
