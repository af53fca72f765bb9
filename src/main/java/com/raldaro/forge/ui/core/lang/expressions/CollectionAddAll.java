/*
 * Adds every element of one evaluated collection to another evaluated collection, returning the
 * Boolean from Collection.addAll.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CollectionAddAll implements Expression
{
    private final Expression target;
    private final Expression collection;

    public CollectionAddAll(@NotNull Expression target, @NotNull Expression collection)
    {
        this.target = target;
        this.collection = collection;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object object = target.getValue(vars);
        // A null target yields FALSE before the argument expression is evaluated.
        if(object == null) return Boolean.FALSE;
        if(!(object instanceof Collection<?>))
        {
            throw new EvaluationException("Error invoking method 'addAll': the target is not a collection");
        }
        // The argument is evaluated only after the target check; a null argument fails the
        // instanceof test and throws.
        Object obj = collection.getValue(vars);
        if(!(obj instanceof Collection<?>))
        {
            throw new EvaluationException("Error invoking method 'addAll': the argument is not a collection");
        }
        //noinspection unchecked
        Collection<Object> c1 = (Collection<Object>)object;
        Collection<?> c2 = (Collection<?>)obj;
        return c1.addAll(c2);
    }

}
