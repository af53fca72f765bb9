/*
 * Supplies the multiplication-specific pieces that `BinaryNode`'s numeric compilation calls. These
 * are constant folding for int, long, float and double literal operands, and the `IMul`, `LMul`,
 * `FMul` or `DMul` expression for each operand type otherwise.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.lang.expressions.DMul;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.FMul;
import com.raldaro.forge.ui.core.lang.expressions.IMul;
import com.raldaro.forge.ui.core.lang.expressions.LMul;

import org.jetbrains.annotations.NotNull;

/**
 * Multiplication expression.
 */
class MultiplyNode extends BinaryNode {

    public MultiplyNode(@NotNull Symbol left, @NotNull Symbol right) {
        super(left, right);
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
        // Delegates to the shared numeric path, passing `'*'` as the operator character.
        return compileNumericExpression(namespace, scope, '*', log);
    }

    @Override
    protected Object handleIntLiterals(int lv, int rv) {
        // Folding uses Java int arithmetic, so overflow wraps: 65536 * 65536 yields 0. The result
        // is boxed as an `Integer`.
        return lv * rv;
    }

    @Override
    protected Object handleLongLiterals(long lv, long rv) {
        // Long folding also wraps on overflow, and the result is boxed as a `Long`.
        return lv * rv;
    }

    @Override
    protected Object handleFloatLiterals(float lv, float rv) {
        // Float folding follows IEEE rules, so an overflowing product becomes Infinity instead of
        // failing.
        return lv * rv;
    }

    @Override
    protected Object handleDoubleLiterals(double lv, double rv) {
        return lv * rv;
    }

    @Override
    @NotNull
    protected Expression createIntExpression(@NotNull Expression le, @NotNull Expression re) {
        // Used when the operands are not both literals, so the product is computed at run time.
        return new IMul(le, re);
    }

    @Override
    @NotNull
    protected Expression createLongExpression(@NotNull Expression le, @NotNull Expression re) {
        return new LMul(le, re);
    }

    @Override
    @NotNull
    protected Expression createFloatExpression(@NotNull Expression le, @NotNull Expression re) {
        return new FMul(le, re);
    }

    @Override
    @NotNull
    protected Expression createDoubleExpression(@NotNull Expression le, @NotNull Expression re) {
        return new DMul(le, re);
    }
}
