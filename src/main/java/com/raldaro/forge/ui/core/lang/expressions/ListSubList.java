/*
 * Returns a view of a list target from fromIndex up to, but not including, toIndex. The upper
 * bound is clamped to the list size. fromIndex is passed through as is, so the List.subList bounds
 * rules still apply to it. A null target yields null. A non-list target, or a null or non-Integer
 * index, raises EvaluationException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ListSubList implements Expression {
    private final Expression target;
    private final Expression fromIndex;
    private final Expression toIndex;

    public ListSubList(@NotNull final Expression target, @NotNull final Expression fromIndex,
                       @NotNull final Expression toIndex) {
        this.target = target;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return null;
        }

        if (!(object instanceof List)) {
            throw new EvaluationException("Error invoking method 'subList': the target is not a list but a " + object.getClass().getName());
        }

        final List<?> list = (List<?>)object;
        // fromIndex is evaluated before toIndex. For a list of size 3 with indices 1 and 10,
        // toIndex clamps to 3 and the view holds elements 1 and 2. The view is backed by the
        // target list.
        return list.subList(getIndex(fromIndex, "fromIndex", vars),
                            Math.min(getIndex(toIndex, "toIndex", vars), list.size()));
    }

    /**
     * Requires the expression to yield a non-null Integer. The name only labels the error message.
     */
    private static int getIndex(@NotNull final Expression expression, @NotNull final String name,
                                @NotNull final Object[] vars) throws EvaluationException {
        final Object object = expression.getValue(vars);
        if (object == null) {
            throw new EvaluationException("Error invoking method 'subList': the " + name + " is null");
        }

        if (!(object instanceof Integer)) {
            throw new EvaluationException("Error invoking method 'subList': the " + name + " is not an integer");
        }

        return (Integer)object;
    }
}
