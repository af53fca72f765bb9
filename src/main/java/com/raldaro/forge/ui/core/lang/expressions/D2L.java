/*
 * Truncates a Double operand toward zero into a Long, passing null through; e.g. 3.9 becomes 3 and
 * NaN becomes 0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class D2L extends Unary
{
    public D2L(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (((Double)value).longValue());
    }
}
