/*
 * Assigns a value at an index of a list target and returns that value, as an assignment expression
 * does. The target, index and value are all evaluated, in that order, before any null check, so
 * their side effects happen even when the assignment then fails. The index must lie within the
 * list's bounds, as List.set requires.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetListItem implements Expression {
    private final Expression target;
    private final Expression index;
    private final Expression value;

    public SetListItem(@NotNull final Expression target, @NotNull final Expression index, @NotNull final Expression value) {
        this.target = target;
        this.index = index;
        this.value = value;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final List<Object> t = (List<Object>)target.getValue(vars);
        final Integer i = (Integer)index.getValue(vars);
        final Object v = value.getValue(vars);
        if (t == null) {
            throw new EvaluationException("The value returned by the target expression is null");
        }
        if (i == null) {
            throw new EvaluationException("The value returned by the index expression is null");
        }
        t.set(i, v);
        return v;
    }
}
