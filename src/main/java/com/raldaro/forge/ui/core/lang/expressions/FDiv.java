/*
 * Divides two Float operands with IEEE float rules, so 1f / 0f gives positive infinity instead of
 * throwing; a null side yields null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class FDiv extends Binary
{
    public FDiv(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Float)lv) / ((Float)rv));
    }
}
