/*
 * Converts a Double operand to a Float by narrowing, passing null through; any other type throws
 * ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class D2F extends Unary
{
    public D2F(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (((Double)value).floatValue());
    }
}
