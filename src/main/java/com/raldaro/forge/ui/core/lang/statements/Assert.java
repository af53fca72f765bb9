/*
 * Statement that checks a boolean condition with a Java assert and always returns null, so
 * execution moves on to the next statement.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Assert implements Statement {
  private final Expression condition;
  private final Expression message;

  public Assert(@NotNull Expression condition, @NotNull Expression message) {
    this.condition = condition;
    this.message = message;
  }

  @Nullable
  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    // This runs only when JVM assertions are enabled. It passes only if the condition evaluates to
    // the Boolean.TRUE instance; false, null or any other value fails. The message is evaluated
    // only on failure.
    assert condition.getValue(frame) == Boolean.TRUE : message.getValue(frame);
    return null;
  }

  public boolean equalsInQueue(@NotNull Action other) {
    return false;
  }

  public int hashCodeInQueue() {
    return hashCode();
  }
}
