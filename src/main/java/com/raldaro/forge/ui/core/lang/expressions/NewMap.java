/*
 * Evaluates a map-literal expression: each call to getValue builds a fresh typed map and fills it
 * by evaluating every entry expression against the same variables.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.HashDataMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike NewList, the map type is fixed at construction. Values are evaluated in the iteration
 * order of entries.
 */
public class NewMap implements Expression {
    private final Type type;
    private final Map<String, Expression> entries;

    public NewMap(@NotNull final Type type, @NotNull final Map<String, Expression> entries) {
        this.type = type;
        this.entries = entries;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        // A new map is created on every call, so results of separate evaluations share no state.
        final Map<String, Object> result = new HashDataMap<String, Object>(type);
        if (!entries.isEmpty()) {
            for (final Map.Entry<String, Expression> e : entries.entrySet()) {
                // Every value expression receives the same vars array; an EvaluationException from
                // any entry propagates and the partly filled map is dropped.
                result.put(e.getKey(), e.getValue().getValue(vars));
            }
        }
        return result;
    }
}
