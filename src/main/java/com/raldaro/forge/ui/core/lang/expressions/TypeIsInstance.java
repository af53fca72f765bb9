/*
 * Instance test: TypeUtils.getType gives the runtime type of the object value, and
 * TypeUtils.isAssignableFrom checks it against the target type. The target expression is evaluated
 * before the object expression, and a target value that is not a Type fails the cast.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.TypeUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeIsInstance implements Expression {
    private final Expression target;
    private final Expression object;

    public TypeIsInstance(@NotNull final Expression target, @NotNull final Expression object) {
        this.target = target;
        this.object = object;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        return TypeUtils.isAssignableFrom((Type)target.getValue(vars), TypeUtils.getType(object.getValue(vars)));
    }
}
