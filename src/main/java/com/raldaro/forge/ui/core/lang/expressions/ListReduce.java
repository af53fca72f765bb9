/*
 * Folds a list into one value. It starts from the initial value and calls the closure with
 * (accumulator, item, index) for each item, feeding each result back as the next accumulator, and
 * returns the last one. The initial expression is evaluated before the target, so it runs even
 * when the target is null; in that case the initial value is returned as is.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ListReduce implements Expression {
    private final Expression target;
    private final Expression initial;
    private final Expression closure;

    public ListReduce(@NotNull final Expression target, @NotNull final Expression initial,
                      @NotNull final Expression closure) {
        this.target = target;
        this.initial = initial;
        this.closure = closure;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        Object result = initial.getValue(vars);

        final Object object = target.getValue(vars);
        if (object == null) {
            return result;
        }

        if (!(object instanceof List)) {
            throw new EvaluationException("Error invoking method 'reduce': the target is not a list");
        }

        final Function closureValue = (Function)closure.getValue(vars);
        assert closureValue != null : "The closure value should not be null";
        final List<?> list = (List<?>)object;
        int index = 0;
        // Example: with initial 0 and a closure that adds the item, [3, 4] goes 0, then
        // f(0,3,0)=3, then f(3,4,1)=7, and returns 7. An empty list returns the initial value.
        for (final Object o : list) {
            // An interrupt returns null and drops the accumulator built so far.
            if (Thread.interrupted()) {
                return null;
            }
            try {
                result = closureValue.invoke(new Object[]{result, o, index});
                ++index;
            } catch (final InvocationException e) {
                throw new EvaluationException("Error invoking closure", e);
            }
        }

        return result;
    }
}
