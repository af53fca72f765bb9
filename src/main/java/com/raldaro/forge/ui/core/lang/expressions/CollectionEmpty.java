/*
 * Reports whether the collection produced by the target expression has no elements.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CollectionEmpty implements Expression
{
    private final Expression target;

    public CollectionEmpty(@NotNull Expression target)
    {
        this.target = target;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object object = target.getValue(vars);
        // A null target counts as empty and returns true rather than throwing.
        if(object == null) return true;
        // Any other non-collection value, such as an array or a map, is an error.
        if(!(object instanceof Collection))
        {
            throw new EvaluationException("Error invoking method 'empty': the target is not a collection");
        }
        return ((Collection<?>)object).isEmpty();
    }
}
