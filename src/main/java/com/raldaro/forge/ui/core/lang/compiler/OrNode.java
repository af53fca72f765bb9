/*
 * Compiles the '||' operator for two boolean operands and simplifies it when either side is a
 * constant. Both operands are compiled before either result is checked, so errors in both sides
 * are logged. Folding covers both sides constant, only the left constant, and only the right
 * constant; a runtime Or is built only when neither is constant. Any non-boolean operand gives an
 * error and null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.Or;

import org.jetbrains.annotations.NotNull;

class OrNode extends ExpressionNode
{
    private final ExpressionNode left;
    private final ExpressionNode right;

    public OrNode(@NotNull Symbol left, @NotNull Symbol right)
    {
        this.left = (ExpressionNode) left;
        this.right = (ExpressionNode) right;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
    {
        final Expression le = this.left.compile(namespace, scope, log);
        final Expression re = this.right.compile(namespace, scope, log);
        if (le == null || re == null) {
            return null;
        }

        final TypeArgument li = this.left.getTypeInfo();
        final TypeArgument ri = this.right.getTypeInfo();

        if (li.getType() == StandardType.BOOLEAN && ri.getType() == StandardType.BOOLEAN) {
            // Set before the folding checks so every boolean branch, including those that return
            // an operand, reports a boolean type.
            this.typeInfo = BOOLEAN;

            if (le instanceof Constant && re instanceof Constant) {
                final Object a = ((Constant) le).getValue();
                final Object b = ((Constant) re).getValue();
                // A constant counts as true only when it is Boolean.TRUE, so a null constant acts
                // as false, e.g. false || null folds to false.
                final boolean result = (a == Boolean.TRUE) || (b == Boolean.TRUE);
                log.warn(this, "The comparison always evaluates to '" + result + '\'');
                return result ? LiteralNode.TRUE_NODE.getConstant() : LiteralNode.FALSE_NODE.getConstant();
            }

            if (le instanceof Constant) {
                if (((Constant) le).getValue() == Boolean.TRUE) {
                    log.warn(this, "The comparison always evaluates to 'true'");
                    return LiteralNode.TRUE_NODE.getConstant();
                }

                // A constant false on the left contributes nothing, so the right expression is
                // returned on its own.
                log.warn(this.left, "The comparison can be simplified removing constant 'false'");
                return re;
            }

            if (re instanceof Constant) {
                if (((Constant) re).getValue() == Boolean.TRUE) {
                    log.warn(this, "The comparison always evaluates to 'true'");
                    return LiteralNode.TRUE_NODE.getConstant();
                }

                // Mirrors the left case: a false right side leaves just the left expression.
                log.warn(this.right, "The comparison can be simplified removing constant 'false'");
                return le;
            }

            return new Or(le, re);
        }

        log.error(this, "Operator '||' cannot be applied to '" + li + "', '" + ri + '\'');
        return null;
    }
}
