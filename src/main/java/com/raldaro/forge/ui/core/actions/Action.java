/*
 * A step run by execute against an environment and arguments, possibly yielding a value holder or
 * null; equalsInQueue and hashCodeInQueue define equality among queued actions.
 */
package com.raldaro.forge.ui.core.actions;

import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Action
{
  @Nullable
  MutableObject execute( @NotNull final ExecutionEnvironment env, @NotNull final Object[] arguments )
    throws EvaluationException;

  boolean equalsInQueue( @NotNull Action other );

    int hashCodeInQueue();
}
