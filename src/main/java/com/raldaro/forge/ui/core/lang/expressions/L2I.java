/*
 * Narrows the inner Long to int by keeping its low 32 bits, so 4294967297 becomes 1; null stays
 * null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class L2I extends Unary {

    public L2I(@NotNull Expression expression) {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        return value == null ? null : ((Long) value).intValue();
    }

}
