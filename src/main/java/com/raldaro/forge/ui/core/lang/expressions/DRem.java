/*
 * Computes the Double remainder with Java's % rules: the sign follows the left operand, e.g. -7.5
 * % 2.0 is -1.5; null on either side yields null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class DRem extends Binary
{
    public DRem(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null || rv == null ? null : (((Double)lv) % ((Double)rv));
    }
}
