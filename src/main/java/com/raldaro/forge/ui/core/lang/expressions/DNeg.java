/*
 * Negates a Double operand, passing null through; the result is a boxed Double, and 0.0 becomes
 * -0.0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class DNeg extends Unary
{
    public DNeg(@NotNull Expression expression)
    {
        super(expression);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object value = expression.getValue(vars);
        return value == null ? null : (- ((Double)value));
    }
}
