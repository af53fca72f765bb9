/*
 * Adds two Long operands, returning null if either is null; an Integer operand fails the cast, and
 * overflow wraps, so Long.MAX_VALUE + 1 yields Long.MIN_VALUE.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class LAdd extends Binary {

    public LAdd(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object lv = lhs.getValue(variables);
        Object rv = rhs.getValue(variables);

        return lv == null || rv == null ? null : (long) lv + (long) rv;
    }

}
