/*
 * Widens the inner Integer to Long without loss, returning null for a null operand; non-Integer
 * values throw ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class I2L extends Unary {

    public I2L(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : (long) ((Integer) value);
    }

}
