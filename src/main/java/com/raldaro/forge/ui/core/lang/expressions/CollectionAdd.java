/*
 * Adds the value of one expression to the collection produced by another, returning the Boolean
 * from Collection.add.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class CollectionAdd implements Expression
{
    private final Expression target;
    private final Expression item;

    public CollectionAdd(@NotNull Expression target, @NotNull Expression item)
    {
        this.target = target;
        this.item = item;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object object = target.getValue(vars);
        // A null target is not an error: the item expression is then never evaluated and the
        // result is FALSE.
        if(object == null) return Boolean.FALSE;
        if(!(object instanceof Collection<?>))
        {
            throw new EvaluationException("Error invoking method 'add': the target is not a collection");
        }
        //noinspection unchecked
        Collection<Object> collection = (Collection<Object>)object;
        // The item is evaluated only after the target has passed both checks.
        return collection.add(item.getValue(vars));
    }
}
