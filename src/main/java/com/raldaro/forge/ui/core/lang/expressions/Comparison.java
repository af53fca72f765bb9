/*
 * Base for ordering comparisons: both operands are evaluated left then right, ordered by compare,
 * and subclasses turn the sign of that result into a Boolean through checkResult.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Comparison extends Binary
{
    protected Comparison(@NotNull Expression lhs, @NotNull Expression rhs)
    {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        Object a = lhs.getValue(vars);
        Object b = rhs.getValue(vars);
        return checkResult(compare(a, b));
    }

    /**
     * Receives any int as returned by compareTo, not only -1, 0 or 1.
     */
    protected abstract boolean checkResult(int result);

    /**
     * Orders null before any non-null value, and treats two nulls or equal objects as 0 without
     * requiring Comparable.
     */
    public static int compare(@Nullable Object a, @Nullable Object b) throws EvaluationException
    {
        int result;
        if(a == b)
        {
            result = 0;
        }
        else if(a == null)
        {
            result = -1;
        }
        else if(b == null)
        {
            result = 1;
        }
        else
        {
            // equals is checked first, so equal objects of a non-Comparable type still compare as
            // 0.
            if(a.equals(b))
            {
                result = 0;
            }
            else
            {
                if(!(a instanceof Comparable<?>) || !(b instanceof Comparable<?>))
                {
                    throw new EvaluationException("Cannot compare '" + a.getClass().getName() +
                        "' and '" + b.getClass().getName() + "' since they don't implement Comparable");
                }
                try
                {
                    //noinspection unchecked
                    result = ((Comparable<Object>)a).compareTo(b);
                }
                catch (ClassCastException e)
                {
                    throw new EvaluationException("Failed to compare objects '" + a.getClass().getName() +
                        "' and '" + b.getClass().getName() + '\'');
                }
            }
        }
        return result;
    }
}
