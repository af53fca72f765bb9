/*
 * Makes a shallow copy of a map target in a new HashMap; keys and values are shared with the
 * source. A null target yields null and a non-map target raises EvaluationException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapClone implements Expression {
    private final Expression target;

    public MapClone(@NotNull final Expression target) {
        this.target = target;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return null;
        }

        if (!(object instanceof Map)) {
            throw new EvaluationException("Error invoking method 'clone': the target is not a map but a " + object.getClass().getName());
        }

        return new HashMap<Object, Object>((Map)object);
    }
}
