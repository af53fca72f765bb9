/*
 * Conditional expression in which only the chosen branch is evaluated. A null condition yields
 * null and neither branch runs. A non-Boolean condition fails with ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class Ternary implements Expression {
    private final Expression condition;
    private final Expression ifTrue;
    private final Expression ifFalse;

    public Ternary(@NotNull final Expression condition, @NotNull final Expression ifTrue, @NotNull final Expression ifFalse) {
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object value = condition.getValue(vars);
        return value == null ? null : (Boolean)value ? ifTrue.getValue(vars) : ifFalse.getValue(vars);
    }
}
