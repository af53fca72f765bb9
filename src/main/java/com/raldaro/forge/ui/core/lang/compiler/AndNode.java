/*
 * Compiles a short-circuit '&&' whose two operands must both have boolean type. Constant operands
 * are folded away with a warning. The result is a constant, one of the operands, or an And node.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.And;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;

/**
 * Node for short-circuit boolean AND.
 */
class AndNode extends ExpressionNode {

    private final ExpressionNode left;
    private final ExpressionNode right;

    public AndNode(@NotNull Symbol left, @NotNull Symbol right) {
        this.left = (ExpressionNode)left;
        this.right = (ExpressionNode)right;
    }

    /** {@inheritDoc} */
    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope,
            @NotNull CompilationLog log) {
        //Compile expressions
        Expression le = left.compile(namespace, scope, log);
        Expression re = right.compile(namespace, scope, log);
        // A failed operand makes the whole expression fail by returning null.
        if (le == null || re == null) {
            return null;
        }

        //Verify type compatibility
        TypeArgument li = left.getTypeInfo();
        TypeArgument ri = right.getTypeInfo();
        // Only the exact BOOLEAN type is accepted on each side; no conversion is tried.
        if (li.getType() != StandardType.BOOLEAN ||
                ri.getType() != StandardType.BOOLEAN) {
            log.error(this, "Operator '&&' cannot be applied to '" + li + "', '" + ri + '\'');
            return null;
        }
        // This is set before folding, so a folded constant or a returned operand still reports
        // boolean type.
        this.typeInfo = BOOLEAN;

        //Compute the compiled condition
        if (le instanceof Constant && re instanceof Constant) {
            Object a = ((Constant)le).getValue();
            Object b = ((Constant)re).getValue();
            // A constant counts as true only when it holds the Boolean.TRUE instance, compared by
            // identity.
            boolean result = (a == Boolean.TRUE) && (b == Boolean.TRUE);
            log.warn(this, "The comparison always evaluates to '" + result + '\'');
            return result ? LiteralNode.TRUE_NODE.getConstant() : LiteralNode.FALSE_NODE.getConstant();
        }
        // With only the left side constant, true && x reduces to x, while false && x always yields
        // false and x is dropped.
        if (le instanceof Constant) {
            if (((Constant)le).getValue() == Boolean.TRUE) {
                log.warn(left, "The comparison can be simplified removing constant '" +
                        true + '\'');
                return re;
            } else {
                log.warn(this, "The comparison always evaluates to '" + false + '\'');
                return LiteralNode.FALSE_NODE.getConstant();
            }
        }
        // With only the right side constant, x && true reduces to x, and x && false folds to
        // false, so x is never evaluated at run time.
        if (re instanceof Constant) {
            if (((Constant)re).getValue() == Boolean.TRUE) {
                log.warn(right, "The comparison can be simplified removing constant '" +
                        true + '\'');
                return le;
            } else {
                log.warn(this, "The comparison always evaluates to '" + false + '\'');
                return LiteralNode.FALSE_NODE.getConstant();
            }
        }
        return new And(le, re);
    }
}
