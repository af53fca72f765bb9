/*
 * Holds the statements of a method-like body together with the size of the local frame they need.
 * It runs them with a receiver in slot 0 and the arguments after it.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeBlock {
  /**
   * Shared no-op block: with no statements, invoke returns null without building a frame.
   */
  public static final CodeBlock EMPTY = new CodeBlock(1, Collections.<Statement>emptyList());

  private final int frameSize;
  private final List<? extends Statement> statements;

  public CodeBlock(int frameSize, @NotNull List<? extends Statement> statements) {
    this.frameSize = frameSize;
    this.statements = statements;
  }

  @NotNull
  public List<? extends Statement> getStatements() {
    return statements;
  }

  @NotNull
  public Object[] setupLocals(@NotNull Object self, Object[] arguments) {
    Object[] frame = new Object[frameSize];
    frame[0] = self;
    // Argument slots exist only when frameSize exceeds 1. For example, with frameSize 2 and
    // arguments x, y, the frame is self, x.
    if (frameSize > 1)
      System.arraycopy(arguments, 0, frame, 1, Math.min(arguments.length, frameSize - 1));
    return frame;
  }

  @Nullable
  public Object invoke(@NotNull Object self, Object... arguments) throws InvocationException {
    if (statements.isEmpty())
      return null;
    else {
      try {
        Object[] frame = setupLocals(self, arguments);
        MutableObject object = Immediate.INSTANCE.execute(statements, frame);
        // Only a Return statement produces a non-null holder, so running off the end of the
        // statements returns null.
        return object == null ? null : object.getValue();
      }
      catch (EvaluationException e) {
        throw new InvocationException("Error in code block", e);
      }
    }
  }
}
