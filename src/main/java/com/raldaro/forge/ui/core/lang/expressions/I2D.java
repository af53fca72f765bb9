/*
 * Converts the Integer produced by the inner expression to a Double, passing null through; any
 * other type fails with ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class I2D extends Unary {

    public I2D(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : (double) ((Integer) value);
    }

}
