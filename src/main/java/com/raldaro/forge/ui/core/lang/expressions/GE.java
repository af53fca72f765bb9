/*
 * True when compare orders the left operand at or after the right; e.g. null >= null is true.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class GE extends Comparison
{
    public GE(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    protected boolean checkResult(int result)
    {
        return result >= 0;
    }
}
