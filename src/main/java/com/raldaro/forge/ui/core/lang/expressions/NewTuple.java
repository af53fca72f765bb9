/*
 * Builds a tuple literal. The element expressions are evaluated in order into an array sized by
 * the tuple type's type arguments, and DataListUtils.tuple builds the tuple from that type and
 * array.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.TupleType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NewTuple implements Expression {
    private final Expression type;
    private final List<Expression> expressions;

    public NewTuple(@NotNull final Expression type, @NotNull final List<Expression> expressions) {
        this.type = type;
        this.expressions = expressions;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final TupleType actualType = (TupleType)type.getValue(vars);
        assert actualType != null : "The actual type shouldn't be null";
        final int size = expressions.size();
        // The array length comes from the type, not from the expression count. With three type
        // arguments and two expressions, the last slot stays null. The expression count must not
        // exceed the type-argument count, or the loop throws ArrayIndexOutOfBoundsException.
        final Object[] result = new Object[actualType.getTypeArguments().size()];
        for (int i = 0; i < size; ++i) {
            final Expression e = expressions.get(i);
            result[i] = e.getValue(vars);
        }
        return DataListUtils.tuple(actualType, result);
    }
}
