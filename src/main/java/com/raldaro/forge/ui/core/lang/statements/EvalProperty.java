/*
 * Statement that recomputes one property of the object in slot 0 of the frame selected by the
 * inherited level. It asks the binding for a value computed from that object and sets it back on
 * the same object under the property name. A null or non-writable target raises an
 * EvaluationException, and an InvocationException from the binding is wrapped in one.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.LocalHandler;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EvalProperty extends LocalHandler implements Statement {
  private final CodeContainer container;
  private final int line;
  private final String propertyName;
  private final PropertyBinding binding;

  public EvalProperty(int level, @NotNull String propertyName, @NotNull PropertyBinding binding) {
    this(null, -1, level, propertyName, binding);
  }

  public EvalProperty(@Nullable CodeContainer container, int line, int level, @NotNull String propertyName,
                      @NotNull PropertyBinding binding) {
    super(level);
    this.container = container;
    this.line = line;
    this.propertyName = propertyName;
    this.binding = binding;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    Object object = getFrame(frame)[0];
    if (object instanceof Writable) {
      try {
        ((Writable)object).set(propertyName, binding.getValue(object));
      }
      catch (InvocationException e) {
        throw new EvaluationException("Error evaluating binding", e);
      }
    }
    else if (object == null)
      throw new EvaluationException("Error executing 'eval': the target is null");
    else
      throw new EvaluationException("Error executing 'eval': the target is not a writable but a " +
        object.getClass().getName());
    return null;
  }

  /**
   * Two evals of the same property name are the same queued action, so only the property name
   * feeds the hash.
   */
  public boolean equalsInQueue(@NotNull Action other) {
    if (other == this)
      return true;
    if (!(other instanceof EvalProperty))
      return false;
    EvalProperty eval = (EvalProperty)other;
    return propertyName.equals(eval.propertyName);
  }

  public int hashCodeInQueue() {
    return propertyName.hashCode();
  }

  @Override
  public String toString() {
    return container == null ? "eval" : container.toString() + ':' + (line + 1);
  }
}
