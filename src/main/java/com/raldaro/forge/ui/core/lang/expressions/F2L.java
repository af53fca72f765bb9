/*
 * Truncates a Float operand toward zero into a Long, passing null through; e.g. -1.5f becomes -1,
 * and NaN becomes 0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class F2L extends Unary
{
    public F2L(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (((Float)value).longValue());
    }

}
