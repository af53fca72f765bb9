/*
 * Subtracts the right int from the left, returning null if either side is null; overflow wraps, so
 * -2147483648 - 1 yields 2147483647.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class ISub extends Binary {

    public ISub(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object lv = lhs.getValue(variables);
        Object rv = rhs.getValue(variables);

        return lv == null || rv == null ? null : (int) lv - (int) rv;
    }

}
