/*
 * Tests two evaluated operands with equals: two nulls are equal, a null left matches only a null
 * right, and Integer 1 differs from Long 1.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class Equal extends Binary
{
    public Equal(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object lv = lhs.getValue(vars);
        Object rv = rhs.getValue(vars);
        return lv == null ? (rv == null) : lv.equals(rv);
    }
}
