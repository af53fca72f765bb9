/*
 * Case-sensitive substring test on a string target. A null target yields false without evaluating
 * the search string, and a non-string target raises EvaluationException. A null search string
 * yields false rather than an error.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringContains implements Expression {
    private final Expression target;
    private final Expression string;

    public StringContains(@NotNull final Expression target, @NotNull final Expression string) {
        this.target = target;
        this.string = string;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return Boolean.FALSE;
        }

        if (!(object instanceof String)) {
            throw new EvaluationException("Error invoking method 'contains': the target is not a string");
        }

        final String value = (String)string.getValue(vars);
        return value != null && ((String)object).contains(value);
    }
}
