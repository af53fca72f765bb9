/*
 * Expression that caches the object it yields through a weak reference, so the value is reused
 * while something else keeps it reachable and asked again from the subclass once it is collected.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CachingGetter<T> implements Expression
{
    private WeakReference<T> ref;

    protected CachingGetter(@NotNull T object)
    {
        ref = new WeakReference<T>(object);
    }

    @Nullable
    public T getObject()
    {
        return ref == null ? null : ref.get();
    }

    @Override
    public T getValue(@NotNull Object... vars) throws EvaluationException
    {
        T object = ref == null ? null : ref.get();
        if(object == null)
        {
            object = getObject(vars);
            // A null result clears the cache, so the next call asks the subclass again.
            ref = object == null ? null : (new WeakReference<T>(object));
        }
        return object;
    }

    @Nullable
    protected abstract T getObject(@NotNull Object[] vars) throws EvaluationException;
}
