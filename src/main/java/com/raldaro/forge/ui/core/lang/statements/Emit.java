/*
 * Statement that fires a named event on the object in slot 0 of the frame that the inherited
 * getFrame selects for the level given to the constructor. Arguments are evaluated in the current
 * frame, and only once the target is known to be an Emitter. A null or non-emitter target raises
 * an EvaluationException.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.ExpressionUtils;
import com.raldaro.forge.ui.core.lang.expressions.LocalHandler;

import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Emit extends LocalHandler implements Statement {
  private final CodeContainer container;
  /**
   * Zero-based source line. toString prints it plus one, and -1 marks a statement built without a
   * container.
   */
  private final int line;
  private String eventName;
  private List<Expression> arguments;

  public Emit(int level, @NotNull String eventName, @NotNull List<Expression> arguments) {
    this(null, -1, level, eventName, arguments);
  }

  public Emit(@Nullable CodeContainer container, int line, int level, @NotNull String eventName,
              @NotNull List<Expression> arguments) {
    super(level);
    this.container = container;
    this.line = line;
    this.eventName = eventName;
    this.arguments = arguments;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    Object emitter = getFrame(frame)[0];
    if (emitter instanceof Emitter)
      ((Emitter)emitter).emitEvent(eventName, ExpressionUtils.evaluateList(arguments, frame));
    else if (emitter == null)
      throw new EvaluationException("Error executing 'emit': the target is null");
    else
      throw new EvaluationException("Error executing 'emit': the target is not an emitter but a " +
        emitter.getClass().getName());
    // A null result lets the surrounding statement list keep running.
    return null;
  }

  /**
   * Two emits count as the same queued action when their event names match, whatever their
   * arguments or levels. hashCodeInQueue hashes only the name so the two stay consistent.
   */
  public boolean equalsInQueue(@NotNull Action other) {
    if (other == this)
      return true;
    if (!(other instanceof Emit))
      return false;
    Emit emit = (Emit)other;
    return eventName.equals(emit.eventName);
  }

  public int hashCodeInQueue() {
    return eventName.hashCode();
  }

  @Override
  public String toString() {
    return container == null ? "emit" : container.toString() + ':' + (line + 1);
  }
}
