/*
 * Tests with TypeUtils.isAssignableFrom whether the subType value can be assigned to the target
 * type. The target is evaluated before the subtype. Both values are cast to Type, so a value of
 * any other class fails with ClassCastException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.TypeUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeIsAssignableFrom implements Expression {
    private final Expression target;
    private final Expression subType;

    public TypeIsAssignableFrom(@NotNull final Expression target, @NotNull final Expression subType) {
        this.target = target;
        this.subType = subType;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        return TypeUtils.isAssignableFrom((Type)target.getValue(vars), (Type)subType.getValue(vars));
    }
}
