/*
 * Runs a list of statements inside a fresh local frame whose slot 0 points back to the caller's
 * frame, so nested blocks form a chain of frames; the environment performs the actual execution.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;

import java.util.List;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatementBlock implements Statement {

    private final int frameSize;
    private final List<? extends Statement> statements;

    public StatementBlock(final int frameSize, @NotNull final List<? extends Statement> statements) {
        this.frameSize = frameSize;
        this.statements = statements;
    }

    @Nullable
    @Override
    public MutableObject execute(@NotNull final ExecutionEnvironment environment, @NotNull final Object[] frame)
            throws EvaluationException {
        // A new frame is allocated on every call, so repeated or recursive runs never share
        // locals; frameSize must be at least 1 because slot 0 is always written.
        final Object[] newFrame = new Object[frameSize];
        // slot 0 links the new frame to the enclosing one
        newFrame[0] = frame;

        return environment.execute(statements, newFrame);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equalsInQueue(@NotNull final Action action) {
        // Matches only this same instance, so two blocks holding identical statements stay
        // separate queue entries.
        return action == this;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCodeInQueue() {
        return hashCode();
    }

}
