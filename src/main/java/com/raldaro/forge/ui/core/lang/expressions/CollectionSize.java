/*
 * Yields the element count of the collection produced by the target expression as an Integer.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CollectionSize implements Expression
{
    private final Expression target;

    public CollectionSize(@NotNull Expression target)
    {
        this.target = target;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object object = target.getValue(vars);
        // A null target is treated as an empty collection of size 0.
        if(object == null) return 0;
        // Non-collection values, including arrays, throw.
        if(!(object instanceof Collection<?>))
        {
            throw new EvaluationException("Error invoking method 'size': the target is not a collection");
        }
        return ((Collection<?>)object).size();
    }
}
