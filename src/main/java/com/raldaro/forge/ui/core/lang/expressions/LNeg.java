/*
 * Negates the inner Long, passing null through; overflow wraps, so negating Long.MIN_VALUE gives
 * Long.MIN_VALUE again.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class LNeg extends Unary {

    public LNeg(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : -(long) value;
    }
}
