/*
 * Expression that yields the value given at construction on every call, ignoring the variables
 * passed in; the value may be null.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Constant implements Expression
{
    private Object value;

    public Constant(@Nullable Object value)
    {
        this.value = value;
    }

    @Nullable
    public Object getValue()
    {
        return value;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        return value;
    }
}
