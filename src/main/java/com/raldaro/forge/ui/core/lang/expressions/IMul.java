/*
 * Multiplies two int operands, yielding null when either is null; both sides are evaluated first,
 * and overflow wraps silently, so 65536 * 65536 yields 0.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class IMul extends Binary {

    public IMul(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object lv = lhs.getValue(variables);
        Object rv = rhs.getValue(variables);

        return lv == null || rv == null ? null : (int) lv * (int) rv;
    }

}
