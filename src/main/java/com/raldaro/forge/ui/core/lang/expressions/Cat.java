/*
 * Concatenates the string forms of each child expression's value, in list order, into one string.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Cat implements Expression
{
    private final List<Expression> expressions;

    public Cat(@NotNull List<Expression> expressions)
    {
        this.expressions = expressions;
    }

    @NotNull
    public List<Expression> getExpressions()
    {
        return expressions;
    }

    @Override
    public Object getValue(@NotNull Object... vars) throws EvaluationException
    {
        StringBuilder builder = new StringBuilder(80);
        for(Expression expression : expressions)
        {
            // StringBuilder.append renders a null value as the text "null" rather than skipping
            // it.
            builder.append(expression.getValue(vars));
        }
        return builder.toString();
    }

}
