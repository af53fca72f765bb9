/*
 * Truncates a Float operand toward zero into an Integer, passing null through; e.g. 2.9f becomes 2
 * and NaN becomes 0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class F2I extends Unary
{
    public F2I(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (((Float)value).intValue());
    }

}
