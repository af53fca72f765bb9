/*
 * Supplies the '%' operator to the inherited compileNumericExpression, which receives the operator
 * character. The overridden hooks provide a folded remainder for two literals and a runtime
 * remainder expression, one of each for int, long, float and double.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.lang.expressions.DRem;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.FRem;
import com.raldaro.forge.ui.core.lang.expressions.IRem;
import com.raldaro.forge.ui.core.lang.expressions.LRem;

import org.jetbrains.annotations.NotNull;

class RemainderNode extends BinaryNode
{
    public RemainderNode(@NotNull Symbol left, @NotNull Symbol right)
    {
        super(left, right);
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
    {
        return compileNumericExpression(namespace, scope, '%', log);
    }

    @Override
    protected Object handleIntLiterals(int lv, int rv)
    {
        // Java remainder semantics apply: the sign follows the left operand, so -7 % 3 folds to -1
        // and 7 % -3 folds to 1.
        return lv % rv;
    }

    @Override
    protected Object handleLongLiterals(long lv, long rv)
    {
        return lv % rv;
    }

    @Override
    protected Object handleFloatLiterals(float lv, float rv)
    {
        // Floating remainder keeps the fraction, e.g. 5.5f % 2f folds to 1.5f, and a zero divisor
        // gives NaN.
        return lv % rv;
    }

    @Override
    protected Object handleDoubleLiterals(double lv, double rv)
    {
        return lv % rv;
    }

    @Override
    @NotNull
    protected Expression createIntExpression(@NotNull Expression le, @NotNull Expression re)
    {
        return new IRem(le, re);
    }

    @Override
    @NotNull
    protected Expression createLongExpression(@NotNull Expression le, @NotNull Expression re)
    {
        return new LRem(le, re);
    }

    @Override
    @NotNull
    protected Expression createFloatExpression(@NotNull Expression le, @NotNull Expression re)
    {
        return new FRem(le, re);
    }

    @Override
    @NotNull
    protected Expression createDoubleExpression(@NotNull Expression le, @NotNull Expression re)
    {
        return new DRem(le, re);
    }
}
