/*
 * Runs actions in order on one shared frame and stops at the first action that returns a non-null
 * holder. That holder is the result, and null means every action ran without returning.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;

import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;

public class Immediate implements ExecutionEnvironment {
  /**
   * Single shared instance; it keeps no state, so closures and code blocks all reuse it.
   */
  public static final Immediate INSTANCE = new Immediate();

  private Immediate() {
  }

  public MutableObject execute(@NotNull List<? extends Action> actions, @NotNull Object[] frame)
    throws EvaluationException {
    MutableObject object = null;
    for (Action action : actions) {
      object = action.execute(this, frame);
      if (object != null)
        break;
    }
    return object;
  }
}
