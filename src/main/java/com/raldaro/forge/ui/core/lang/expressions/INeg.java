/*
 * Negates the inner int, passing null through; since overflow wraps, negating -2147483648 gives
 * -2147483648 again.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class INeg extends Unary {

    public INeg(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : -(int) value;
    }
}
