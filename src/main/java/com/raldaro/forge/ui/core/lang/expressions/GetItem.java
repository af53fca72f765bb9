/*
 * Evaluates a list expression and an index expression, then returns the list element at that
 * index, raising EvaluationException when either value has the wrong type.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The canonical implementation of a list element getter. For example
 * <pre>[1, 2, 3][1]</pre>
 */
public class GetItem implements Expression {

    private final Expression expression;
    private final Expression index;

    public GetItem(@NotNull Expression expression,
                   @NotNull Expression index) {
        this.expression = expression;
        this.index = index;
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object value = expression.getValue(variables);
        if ( !(value instanceof List) )
            throw new EvaluationException("The base value is not a list");
        Object key = index.getValue(variables);
        if ( !(key instanceof Integer) )
            throw new EvaluationException("The base value is not an integer");
        // The index goes straight to List.get, so a negative or too-large index throws
        // IndexOutOfBoundsException; for [1, 2, 3][1] the result is 2.
        return ((List) value).get((int) key);
    }

}
