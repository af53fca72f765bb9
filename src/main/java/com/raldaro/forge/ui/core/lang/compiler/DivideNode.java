/*
 * Division operator node. It hands compilation to the shared numeric routine with '/', and
 * supplies a constant-folding hook and a runtime expression class for each of int, long, float and
 * double.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.lang.expressions.DDiv;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.FDiv;
import com.raldaro.forge.ui.core.lang.expressions.IDiv;
import com.raldaro.forge.ui.core.lang.expressions.LDiv;

import org.jetbrains.annotations.NotNull;

/**
 * Division operation.
 *
 */
class DivideNode extends BinaryNode {

    public DivideNode(@NotNull final Symbol left, @NotNull final Symbol right) {
        super(left, right);
    }

    /** {@inheritDoc} */
    public Expression compile(@NotNull final Namespace namespace, @NotNull final Scope scope, @NotNull final CompilationLog log) {
        return compileNumericExpression(namespace, scope, '/', log);
    }

    /**
     * Integer division truncates toward zero, so 7 / 2 folds to 3 and -7 / 2 to -3. A zero divisor
     * throws ArithmeticException here.
     */
    protected Object handleIntLiterals(final int lv, final int rv) {
        return lv / rv;
    }

    protected Object handleLongLiterals(final long lv, final long rv) {
        return lv / rv;
    }

    /**
     * Floating division by zero gives Infinity or NaN instead of throwing; for example, 1.0f /
     * 0.0f is Infinity.
     */
    protected Object handleFloatLiterals(final float lv, final float rv) {
        return lv / rv;
    }

    protected Object handleDoubleLiterals(final double lv, final double rv) {
        return lv / rv;
    }

    @NotNull
    protected Expression createIntExpression(@NotNull final Expression le, @NotNull final Expression re) {
        return new IDiv(le, re);
    }

    @NotNull
    protected Expression createLongExpression(@NotNull final Expression le, @NotNull final Expression re) {
        return new LDiv(le, re);
    }

    @NotNull
    protected Expression createFloatExpression(@NotNull final Expression le, @NotNull final Expression re) {
        return new FDiv(le, re);
    }

    @NotNull
    protected Expression createDoubleExpression(@NotNull final Expression le, @NotNull final Expression re) {
        return new DDiv(le, re);
    }
}
