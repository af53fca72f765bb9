/*
 * Builds a list literal. The element type is computed first, then each element expression is
 * evaluated in order and appended to an ArrayDataList of that type, presized to the number of
 * elements. An empty expression list yields an empty list of the computed type.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NewList implements Expression {
    private final Expression type;
    private final List<Expression> expressions;

    public NewList(@NotNull final Expression type, @NotNull final List<Expression> expressions) {
        this.type = type;
        this.expressions = expressions;
    }

    @Override
    public Object getValue(@NotNull final Object... vars) throws EvaluationException {
        final Type actualType = (Type)type.getValue(vars);
        assert actualType != null : "The actual type shouldn't be null";
        final DataList<Object> list = new ArrayDataList<Object>(actualType, expressions.size());
        if (!expressions.isEmpty()) {
            for (final Expression e : expressions) {
                list.add(e.getValue(vars));
            }
        }
        return list;
    }
}
