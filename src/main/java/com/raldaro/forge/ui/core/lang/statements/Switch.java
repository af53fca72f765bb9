package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.actions.ExecutionEnvironment;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import java.util.Map;

import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a switch statement from the original source code.
 */
public class Switch implements Statement {

    private final CodeContainer container;
    private final int line;
    private final Expression control;
    private final Map<Object, Statement> caseMap;
    private final Statement defaultCase;

    /**
     * Creates a new Switch instance
     *
     * @param container the container the statement was defined in
     * @param line the line it was defined on
     * @param control the expression representing the control value of the switch
     * @param cases the map of case values to the statements within the switch
     * @param defaultCase the default Statement to execute for the switch
     */
    public Switch(@Nullable final CodeContainer container, final int line, @NotNull final Expression control,
            @NotNull final Map<Object, Statement> cases, @Nullable final Statement defaultCase) {
        this.container = container;
        this.line = line;
        this.control = control;
        this.caseMap = cases;
        this.defaultCase = defaultCase;
    }

    /**
     * Executes the statement, evaluating the control expression to determine which Statement in the map to execute.
     * <p/>
     *
     * @inheritDoc
     */
    @Nullable
    @Override
    public MutableObject execute(@NotNull final ExecutionEnvironment environment, @NotNull final Object[] frame)
            throws EvaluationException {
        final Object value = control.getValue(frame);
        // A null control value skips the lookup and goes to the default case. Lookup uses equals,
        // so case keys must have the value's type: Integer 1 does not match Long 1.
        final Statement statement = (value == null ? null : caseMap.get(value));

        if (statement != null) {
            // Only the matched statement runs, in the caller's frame; there is no fall-through
            // into later cases.
            return statement.execute(environment, frame);
        } else if (defaultCase != null) {
            return defaultCase.execute(environment, frame);
        } else {
            // No matching case and no default is not an error; the switch simply yields null.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equalsInQueue(@NotNull final Action action) {
        return action == this;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCodeInQueue() {
        return hashCode();
    }

    /**
     * Returns a string representation of this Statement instance.
     *
     * @return a string representation of this Statement
     */
    @Override
    public String toString() {
        // line is stored zero-based and shown one-based, so line 4 prints as "container:5".
        return container == null ? "switch" : container.toString() + ':' + (line + 1); //$NON-NLS-1$
    }

}
