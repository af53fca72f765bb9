/*
 * Statement that recomputes one property of a named child of the object in slot 0 of the frame
 * selected by the inherited level. The child is looked up on that object. The binding is evaluated
 * against the parent object, not the child, and its result is written to the child's property. A
 * missing child is skipped without error. A null or non-writable target, or a failure in the
 * binding, ends in an EvaluationException.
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

public class EvalChildProperty extends LocalHandler implements Statement {
  private final CodeContainer container;
  private final int line;
  private final String childName;
  private final String propertyName;
  private final PropertyBinding binding;

  public EvalChildProperty(int level, @NotNull String childName, @NotNull String propertyName,
                           @NotNull PropertyBinding binding) {
    this(null, -1, level, childName, propertyName, binding);
  }

  public EvalChildProperty(@Nullable CodeContainer container, int line, int level, @NotNull String childName,
                           @NotNull String propertyName, @NotNull PropertyBinding binding) {
    super(level);
    this.container = container;
    this.line = line;
    this.childName = childName;
    this.propertyName = propertyName;
    this.binding = binding;
  }

  public MutableObject execute(@NotNull ExecutionEnvironment environment, @NotNull Object[] frame)
    throws EvaluationException {
    Object object = getFrame(frame)[0];
    if (object instanceof Writable) {
      try {
        // The child is cast to Writable, so a non-null child of another kind raises a
        // ClassCastException here rather than an EvaluationException.
        Writable child = (Writable)((Writable)object).get(childName);
        if (child != null)
          child.set(propertyName, binding.getValue(object));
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
   * Queue identity is the pair of child and property names; the binding, level and container are
   * ignored. hashCodeInQueue combines the same two names as childHash * 31 + propertyHash.
   */
  public boolean equalsInQueue(@NotNull Action other) {
    if (other == this)
      return true;
    if (!(other instanceof EvalChildProperty))
      return false;
    EvalChildProperty eval = (EvalChildProperty)other;
    return childName.equals(eval.childName) && propertyName.equals(eval.propertyName);
  }

  public int hashCodeInQueue() {
    return childName.hashCode() * 31 + propertyName.hashCode();
  }

  @Override
  public String toString() {
    return container == null ? "eval" : container.toString() + ':' + (line + 1);
  }
}
