/*
 * Divides two Double operands with IEEE rules, so dividing by 0.0 gives infinity or NaN rather
 * than throwing; a null side yields null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class DDiv extends Binary
{
    public DDiv(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Double)lv) / ((Double)rv));
    }
}
