/*
 * Converts a set target into a new ArrayDataList of resultType holding the set's elements. A null
 * target yields null and a non-set target raises EvaluationException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SetAsList implements Expression {
    private final Expression target;
    private final Type resultType;

    public SetAsList(@NotNull final Expression target, @NotNull final Type resultType) {
        this.target = target;
        this.resultType = resultType;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return null;
        }

        if (!(object instanceof Set)) {
            throw new EvaluationException("Error invoking method 'asList': the target is not a set");
        }

        return new ArrayDataList<Object>(resultType, (Set<?>)object);
    }
}
