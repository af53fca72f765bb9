/*
 * Adds two int operands with null propagation; both sides are evaluated before the null check, and
 * overflow wraps, so 2147483647 + 1 yields -2147483648.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class IAdd extends Binary {

    public IAdd(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object lv = lhs.getValue(variables);
        Object rv = rhs.getValue(variables);

        return lv == null || rv == null ? null : (int) lv + (int) rv;
    }

}
