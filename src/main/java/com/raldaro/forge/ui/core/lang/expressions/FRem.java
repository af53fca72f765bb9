/*
 * Float remainder with Java % rules: the result takes the left operand's sign, e.g. 5.5f % -2f is
 * 1.5f; a null side yields null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class FRem extends Binary
{
    public FRem(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Float)lv) % ((Float)rv));
    }
}
