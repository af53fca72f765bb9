/*
 * Multiplies two Float operands in float precision, evaluating both first; a null operand yields
 * null, and overflow gives infinity.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class FMul extends Binary
{
    public FMul(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Float)lv) * ((Float)rv));
    }
}
