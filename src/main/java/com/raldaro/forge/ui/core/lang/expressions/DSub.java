/*
 * Subtracts the right Double operand from the left after evaluating both, yielding null when
 * either is null; non-Double values throw ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class DSub extends Binary
{
    public DSub(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Double)lv) - ((Double)rv));
    }
}
