package com.raldaro.forge.ui.core.actions;

import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;

import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface defines the environment required to execute a set of actions.
 */
public interface ExecutionEnvironment
{
  /**
   * Runs the listed actions against one shared argument array; the result may be null, so callers
   * must check it.
   */
  @Nullable
  MutableObject execute( @NotNull List<? extends Action> actions, @NotNull Object[] arguments )
    throws EvaluationException;
}
