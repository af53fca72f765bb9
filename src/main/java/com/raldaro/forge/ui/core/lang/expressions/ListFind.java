/*
 * Searches a list for the first item that the closure accepts. The target is evaluated first. If
 * it is a list, the closure value is called with each item and its zero-based index, in list
 * order, and the first item for which it returns Boolean.TRUE is returned. A null target, no
 * match, or a thread interrupt all yield null. A non-list target or a closure failure raises
 * EvaluationException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListFind implements Expression {
    private final Expression target;
    private final Expression closure;

    public ListFind(@NotNull final Expression target, @NotNull final Expression closure) {
        this.target = target;
        this.closure = closure;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return null;
        }

        if (!(object instanceof List)) {
            throw new EvaluationException("Error invoking method 'find': the target is not a list but a " + object.getClass().getName());
        }

        final Function closureValue = (Function)closure.getValue(vars);
        assert closureValue != null : "The closure value should not be null";
        int index = 0;
        for (final Object item : (List<?>)object) {
            // Thread.interrupted() also clears the interrupt flag, so the interrupt ends this
            // search with null and later checks will not see it.
            if (Thread.interrupted()) {
                return null;
            }
            try {
                // Identity comparison: any null or non-Boolean closure result counts as no match.
                // The index only advances past non-matching items, so for [a, b, c] the closure
                // sees (a,0), (b,1), (c,2).
                if (closureValue.invoke(new Object[]{item, index}) == Boolean.TRUE) {
                    return item;
                }
            } catch (final Exception e) {
                throw new EvaluationException("Error invoking closure", e);
            }
            ++index;
        }

        return null;
    }
}
