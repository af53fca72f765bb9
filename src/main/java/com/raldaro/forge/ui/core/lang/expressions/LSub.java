/*
 * Subtracts the right Long from the left, returning null if either is null; overflow wraps, so
 * Long.MIN_VALUE - 1 yields Long.MAX_VALUE.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class LSub extends Binary {

    public LSub(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object lv = lhs.getValue(variables);
        Object rv = rhs.getValue(variables);

        return lv == null || rv == null ? null : (long) lv - (long) rv;
    }

}
