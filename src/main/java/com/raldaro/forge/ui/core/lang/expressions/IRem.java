/*
 * Takes the int remainder with null propagation; the sign follows the left operand, so -7 % 3
 * yields -1, and a zero divisor throws ArithmeticException.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public class IRem extends Binary {

    public IRem(@NotNull Expression lhs, @NotNull Expression rhs) {
        super(lhs, rhs);
    }

    @Override
    public Object getValue(@NotNull Object... variables) throws EvaluationException {
        Object lv = lhs.getValue(variables);
        Object rv = rhs.getValue(variables);

        return lv == null || rv == null ? null : (int) lv % (int) rv;
    }

}
