/*
 * Case-insensitive substring test: both strings are lowercased with the default locale before
 * String.contains is called. Null handling matches the case-sensitive test, so a null target or a
 * null search string gives false. A non-string target raises EvaluationException, whose message
 * names the 'contains' method.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringContainsIgnoreCase implements Expression {
    private final Expression target;
    private final Expression string;

    public StringContainsIgnoreCase(@NotNull final Expression target, @NotNull final Expression string) {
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
        return value != null && ((String)object).toLowerCase().contains(value.toLowerCase());
    }
}
