/*
 * Inequality based on equals, with both sides evaluated first. Two nulls are equal, null against
 * non-null is unequal, and otherwise the result is !lhs.equals(rhs).
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class NotEqual extends Binary {
    public NotEqual(@NotNull final Expression lhs, @NotNull final Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object lv = lhs.getValue(vars);
        final Object rv = rhs.getValue(vars);
        return lv == null ? rv != null : !lv.equals(rv);
    }
}
