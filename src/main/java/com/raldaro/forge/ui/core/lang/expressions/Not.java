/*
 * Boolean negation that carries null through. A null operand yields null; otherwise the operand
 * must be a Boolean, and its negation is returned.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class Not extends Unary {
    public Not(@NotNull final Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object value = expression.getValue(vars);
        return value == null ? null : !(Boolean)value;
    }
}
