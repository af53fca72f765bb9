/*
 * Converts the inner Long to Float, keeping null as null; only 24 bits of precision survive, so
 * 16777217 becomes 16777216.0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class L2F extends Unary {

    public L2F(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : (float) ((Long) value);
    }

}
