/*
 * Base for two-operand expressions, holding the left and right operands that subclasses evaluate
 * in their own getValue.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public abstract class Binary implements Expression
{
    protected final Expression lhs;
    protected final Expression rhs;

    protected Binary(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }
}
