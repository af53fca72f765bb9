/*
 * Converts the inner Integer to Float, keeping null as null; above 2^24 precision is lost, so
 * 16777217 becomes 16777216.0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class I2F extends Unary {

    public I2F(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : (float) ((Integer) value);
    }

}
