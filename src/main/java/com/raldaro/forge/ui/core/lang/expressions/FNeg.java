/*
 * Negates a Float operand, passing null through; any non-Float value, including Double, throws
 * ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class FNeg extends Unary
{
    public FNeg(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (- ((Float)value));
    }
}
