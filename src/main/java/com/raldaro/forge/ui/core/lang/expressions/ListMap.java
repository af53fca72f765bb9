/*
 * Maps a list into a new list. Each item of the target list is passed with its zero-based index to
 * the closure value, and the results are appended in order to a new ArrayDataList tagged with
 * resultType. A null target yields null and a non-list target raises EvaluationException. An
 * interrupt ends the mapping and returns null, not a partial list.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ListMap implements Expression {
    private final Expression target;
    private final Expression closure;
    private final Type resultType;

    public ListMap(@NotNull final Expression target, @NotNull final Expression closure, @NotNull final Type resultType) {
        this.target = target;
        this.closure = closure;
        this.resultType = resultType;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return null;
        }

        if (!(object instanceof List)) {
            throw new EvaluationException("Error invoking method 'map': the target is not a list");
        }

        final Function closureValue = (Function)closure.getValue(vars);
        assert closureValue != null : "The closure value should not be null";
        final List<?> list = (List<?>)object;
        // The capacity is preset to the source size, and the result keeps source order, so [a, b]
        // maps to [f(a,0), f(b,1)].
        final List<Object> result = new ArrayDataList<Object>(resultType, list.size());
        int index = 0;
        for (final Object item : list) {
            if (Thread.interrupted()) {
                return null;
            }
            try {
                result.add(closureValue.invoke(new Object[]{item, index}));
                ++index;
            } catch (final InvocationException e) {
                throw new EvaluationException("Error invoking closure", e);
            }
        }

        return result;
    }
}
