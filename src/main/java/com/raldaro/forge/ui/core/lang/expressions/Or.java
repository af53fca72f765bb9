/*
 * Short-circuit OR. If the left value is exactly Boolean.TRUE, the right side is never evaluated.
 * Otherwise the right value is returned as is, even if it is null or not a Boolean.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class Or extends Binary {
    public Or(@NotNull final Expression lhs, @NotNull final Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        return lhs.getValue(vars) == Boolean.TRUE ? Boolean.TRUE : rhs.getValue(vars);
    }
}
