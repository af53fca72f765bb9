/*
 * True when compare puts the left strictly after the right, so any non-null exceeds null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class GT extends Comparison
{
    public GT(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    protected boolean checkResult(int result)
    {
        return result > 0;
    }
}
