/*
 * Returns the length of a string target in UTF-16 code units. A null target counts as length 0, so
 * callers need no separate null test. A non-string target raises EvaluationException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringLength implements Expression {
    private final Expression target;

    public StringLength(@NotNull final Expression target) {
        this.target = target;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Object object = target.getValue(vars);
        if (object == null) {
            return 0;
        }

        if (!(object instanceof String)) {
            throw new EvaluationException("Error evaluating property 'length': the target is not a string");
        }
        return ((String)object).length();
    }
}
