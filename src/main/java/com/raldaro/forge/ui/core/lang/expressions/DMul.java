/*
 * Multiplies two Double operands after evaluating both; a null on either side yields null, and
 * non-Double values throw ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class DMul extends Binary
{
    public DMul(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Double)lv) * ((Double)rv));
    }
}
