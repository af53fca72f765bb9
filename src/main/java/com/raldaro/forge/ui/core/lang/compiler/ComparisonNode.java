/*
 * Holds the compile logic shared by binary comparisons: both operands are compiled and the result
 * is typed BOOLEAN. When both operands compile to constants, the comparison is folded at compile
 * time into the shared true or false constant, and a warning is logged. Otherwise subclasses build
 * the runtime expression.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.lang.expressions.Comparison;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.EvaluationException;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;

/**
 * Base class of the comparison nodes.
 *
 */
abstract class ComparisonNode extends ExpressionNode {

    protected final ExpressionNode left;

    protected final ExpressionNode right;

    protected ComparisonNode(@NotNull final Symbol left, @NotNull final Symbol right) {
        this.left = (ExpressionNode) left;
        this.right = (ExpressionNode) right;
    }

    public Expression compile(@NotNull final Namespace namespace, @NotNull final Scope scope, @NotNull final CompilationLog log) {
        // The left operand compiles first; if it fails, the right one is never compiled, so its
        // errors are not logged.
        final Expression le = left.compile(namespace, scope, log);
        if (le == null) {
            return null;
        }
        final Expression re = right.compile(namespace, scope, log);
        if (re == null) {
            return null;
        }
        // This is set before folding, so the boolean type holds for both the folded result and the
        // runtime result.
        typeInfo = BOOLEAN;
        if (le instanceof Constant && re instanceof Constant) {
            final Object leftValue = ((Constant)le).getValue();
            final Object rightValue = ((Constant)re).getValue();
            try {
                // checkResult turns the compare result into this operator's answer. An
                // EvaluationException from compare becomes an error logged over this node's span,
                // and the method returns null.
                final boolean result = checkResult(Comparison.compare(leftValue, rightValue));
                log.warn(start, end, "The comparison always evaluates to " + result);
                return result ? LiteralNode.TRUE_NODE.getConstant() : LiteralNode.FALSE_NODE.getConstant();
            } catch (EvaluationException e) {
                log.error(start, end, e.getMessage());
                return null;
            }
        }
        return buildExpression(le, re);
    }

    /**
     * Maps the int returned by Comparison.compare to the truth value of this particular operator.
     */
    protected abstract boolean checkResult(int comparison);

    @NotNull
    protected abstract Expression buildExpression(@NotNull final Expression le, @NotNull final Expression re);
}
