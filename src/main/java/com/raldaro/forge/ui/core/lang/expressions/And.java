/*
 * Short-circuit AND of two expressions: the right side runs only when the left yields the
 * Boolean.TRUE instance.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class And extends Binary
{
    public And(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        // Null or any other left value gives FALSE.
        if(lhs.getValue(vars) != Boolean.TRUE)
        {
            return Boolean.FALSE;
        }
        else
        {
            // Returned unconverted, so a non-boolean right value passes through.
            return rhs.getValue(vars);
        }
    }
}
