/*
 * Turns a list of statements into a callable value. Evaluating the closure captures the current
 * frame and a type. Each later invocation builds a new frame whose slot 0 points to that captured
 * frame, then runs the statements through Immediate, and a Return among them supplies the call
 * result.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;

public class BlockClosure implements Expression {
  private final Expression type;
  private final int frameSize;
  private final List<Statement> statements;

  public BlockClosure(@NotNull Expression type, int frameSize, @NotNull List<Statement> statements) {
    this.type = type;
    this.frameSize = frameSize;
    this.statements = statements;
  }

  public Object getValue(@NotNull Object... frame) throws EvaluationException {
    Type actualType = (Type)type.getValue(frame);
    assert actualType != null : "The actual type shouldn't be null";
    return new Block(actualType, frameSize, statements, frame);
  }

  private static class Block implements Function, TypedObject {
    private final Type type;
    private final int frameSize;
    private final List<Statement> statements;
    /**
     * The frame of the code that created the closure, stored by reference without a copy, so the
     * block sees later changes to its slots.
     */
    private final Object[] parentFrame;

    public Block(@NotNull Type type, int frameSize, @NotNull List<Statement> statements, @NotNull Object[] parentFrame) {
      this.type = type;
      this.frameSize = frameSize;
      this.statements = statements;
      this.parentFrame = parentFrame;
    }

    @NotNull
    public Type getType() {
      return type;
    }

    /**
     * Arguments fill slots 1 onward and any extras are dropped. For example, with frameSize 3 and
     * arguments a, b, c, the frame becomes parentFrame, a, b.
     */
    public Object invoke(@NotNull Object... arguments) throws InvocationException {
      Object[] frame = new Object[frameSize];
      frame[0] = parentFrame;
      if (arguments.length != 0)
        System.arraycopy(arguments, 0, frame, 1, Math.min(arguments.length, frameSize - 1));
      try {
        MutableObject object = Immediate.INSTANCE.execute(statements, frame);
        // A null holder means no Return ran, so the call yields null.
        return object == null ? null : object.getValue();
      }
      catch (EvaluationException e) {
        throw new InvocationException("Error in closure", e);
      }
    }
  }
}
