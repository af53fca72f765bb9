/*
 * Adds two Float operands in float precision after evaluating both; null on either side yields
 * null, other types throw ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class FAdd extends Binary
{
    public FAdd(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Float)lv) + ((Float)rv));
    }
}
