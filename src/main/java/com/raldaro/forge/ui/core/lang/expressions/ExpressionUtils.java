/*
 * Evaluates a list of expressions in order against one variable frame, collecting the results into
 * an array.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressionUtils
{
    private static final Object[] EMPTY = new Object[0];

    private ExpressionUtils()
    {
    }

    @NotNull
    public static Object[] evaluateList(@Nullable List<Expression> expressions, @NotNull Object[] vars)
        throws EvaluationException
    {
        Object[] objects;
        // Null and empty lists both return the shared zero-length array instead of allocating.
        if(expressions == null || expressions.isEmpty())
        {
            objects = EMPTY;
        }
        else
        {
            int size = expressions.size();
            objects = new Object[size];
            for(int i=0; i<size; i++)
            {
                Expression expression = expressions.get(i);
                // Results keep list positions; an exception from any element stops evaluation of
                // the rest.
                objects[i] = expression.getValue(vars);
            }
        }
        return objects;
    }
}
