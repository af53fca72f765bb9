/*
 * Sets a named property on a Writable target and returns the value it set. The target and the
 * value are both evaluated before the null check, so the value's side effects happen even when the
 * target is null. A non-null target that is not a Writable fails with ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Writable;

import org.jetbrains.annotations.NotNull;

public class SetProp implements Expression {
    private final Expression target;
    private final String propertyName;
    private final Expression value;

    public SetProp(@NotNull final Expression target, @NotNull final String propertyName, @NotNull final Expression value) {
        this.target = target;
        this.propertyName = propertyName;
        this.value = value;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object o = target.getValue(vars);
        final Object v = value.getValue(vars);
        if (o == null) {
            throw new EvaluationException("The value returned by the expression is null");
        }
        ((Writable)o).set(propertyName, v);
        return v;
    }
}
