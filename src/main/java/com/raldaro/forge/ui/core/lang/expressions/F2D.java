/*
 * Widens a Float operand to a Double exactly, passing null through; any other type, even Double,
 * throws ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class F2D extends Unary
{
    public F2D(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (((Float)value).doubleValue());
    }

}
