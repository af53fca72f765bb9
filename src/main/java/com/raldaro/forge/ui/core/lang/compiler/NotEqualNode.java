/*
 * Compiles the '!=' operator into a boolean expression, folding it at compile time when the answer
 * is already known from constants or from nullability.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.NotEqual;

import org.jetbrains.annotations.NotNull;

class NotEqualNode extends ExpressionNode
{
    protected final ExpressionNode left;
    protected final ExpressionNode right;

    public NotEqualNode(@NotNull Symbol left, @NotNull Symbol right)
    {
        this.left = (ExpressionNode) left;
        this.right = (ExpressionNode) right;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
    {
        final Expression le = this.left.compile(namespace, scope, log);
        if (le == null) {
            return null;
        }

        // Only reached when the left operand compiled, so errors in the right operand go
        // unreported if the left one failed.
        final Expression re = this.right.compile(namespace, scope, log);
        if (re == null) {
            return null;
        }

        // The result type is boolean on every remaining path, folded or not.
        this.typeInfo = BOOLEAN;

        if (le instanceof Constant && re instanceof Constant) {
            final Object lv = ((Constant) le).getValue();
            final Object rv = ((Constant) re).getValue();
            // Two null constants count as equal, so null != null folds to false; otherwise equals
            // decides, e.g. 1 != 2 folds to true.
            final boolean result = (lv == null ? rv != null : !lv.equals(rv));
            log.warn(this, "The comparison always evaluates to " + result);
            return result ? LiteralNode.TRUE_NODE.getConstant() : LiteralNode.FALSE_NODE.getConstant();
        }

        final TypeArgument li = this.left.getTypeInfo();
        final TypeArgument ri = this.right.getTypeInfo();

        // A non-nullable operand compared with the null literal can never be equal, so the
        // comparison folds to true with a warning.
        if ((!li.isNullable() && ri == NULL) || (li == NULL && !ri.isNullable())) {
            log.warn(this, "The condition is always true");
            return LiteralNode.TRUE_NODE.getConstant();
        }

        return new NotEqual(le, re);
    }
}
