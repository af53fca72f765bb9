/*
 * Runs a closure once for each element of the collection produced by the target, passing the
 * element and its zero-based position; the result is null on every path that returns.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionForEach implements Expression
{
    private final Expression target;
    private final Expression closure;

    public CollectionForEach(@NotNull Expression target, @NotNull Expression closure)
    {
        this.target = target;
        this.closure = closure;
    }

    @Override
    @Nullable
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object object = target.getValue(vars);
        // A null target skips the closure expression entirely.
        if(object == null) return null;
        if(!(object instanceof Collection<?>))
        {
            throw new EvaluationException("Error invoking method 'forEach': the target is not a collection");
        }
        // The closure value must be a Function; any other type fails with a ClassCastException,
        // not an EvaluationException.
        Function closureValue = (Function)closure.getValue(vars);
        assert closureValue != null : "The closure value should not be null";
        Collection<?> collection = (Collection<?>)object;
        int index = 0;
        for(Object item : collection)
        {
            // The interrupt flag is left set for the caller; the loop then stops early and
            // returns null.
            if(Thread.currentThread().isInterrupted()) return null;
            try
            {
                // Each element is passed with its position, e.g. [a, b] gives invoke(a, 0) then
                // invoke(b, 1).
                closureValue.invoke(item, index);
                index++;
            }
            catch (InvocationException e)
            {
                // A failing closure ends the loop and is rethrown wrapped, with the original as
                // cause.
                throw new EvaluationException("Error invoking closure", e);
            }
        }
        return null;
    }
}
