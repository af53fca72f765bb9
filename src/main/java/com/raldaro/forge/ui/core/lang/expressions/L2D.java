/*
 * Converts the inner Long to Double, passing null through; values beyond 2^53 may round, so
 * 9007199254740993 becomes 9007199254740992.0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class L2D extends Unary {

    public L2D(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : (double) ((Long) value);
    }

}
