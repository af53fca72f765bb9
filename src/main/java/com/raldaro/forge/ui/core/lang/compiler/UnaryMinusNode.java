/*
 * Compiles unary minus over the four numeric standard types, matched by identity. A constant
 * operand is folded at compile time into a negated Constant, and any other operand is wrapped in
 * the negation node for its type. Each successful branch sets typeInfo to the matching shared type
 * info, while any other type is logged as an error and yields null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.DNeg;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.FNeg;
import com.raldaro.forge.ui.core.lang.expressions.INeg;
import com.raldaro.forge.ui.core.lang.expressions.LNeg;

import org.jetbrains.annotations.NotNull;

class UnaryMinusNode extends ExpressionNode {
    private final ExpressionNode expr;

    public UnaryMinusNode(@NotNull Symbol expr) {
        this.expr = (ExpressionNode) expr;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace,
                              @NotNull Scope scope,
                              @NotNull CompilationLog log) {
        Expression expr = this.expr.compile(namespace, scope, log);
        if (expr == null) return null;

        TypeArgument info = this.expr.getTypeInfo();
        Type type = info.getType();

        // Constant folding: for example, a constant 5 of type INTEGER becomes Constant(-5) with
        // INTEGER info. A null constant gives back the shared null literal constant with NULL
        // info, so negating null compiles without error.
        if (expr instanceof Constant) {
            Object value = ((Constant) expr).getValue();

            if (value == null) {
                typeInfo = NULL;
                return LiteralNode.NULL_NODE.getConstant();
            } else if (type == StandardType.INTEGER) {
                typeInfo = INTEGER;
                // The cast assumes the constant's boxed class matches its recorded type; by Java
                // int arithmetic, negating Integer.MIN_VALUE gives Integer.MIN_VALUE again.
                return new Constant(-(int) value);
            } else if (type == StandardType.LONG) {
                typeInfo = LONG;
                return new Constant(-(long) value);
            } else if (type == StandardType.FLOAT) {
                typeInfo = FLOAT;
                return new Constant(-(float) value);
            } else if (type == StandardType.DOUBLE) {
                typeInfo = DOUBLE;
                return new Constant(-(double) value);
            } else {
                log.error(this.expr.getStart(), this.expr.getEnd(), "Operator '-' cannot be applied to '" +
                        type.getResolvablePath() + "'");
                return null;
            }
        } else {
            // Non-constant operands are negated at run time by the node for their type: INeg,
            // LNeg, FNeg or DNeg.
            if (type == StandardType.INTEGER) {
                typeInfo = INTEGER;
                return new INeg(expr);
            } else if (type == StandardType.LONG) {
                typeInfo = LONG;
                return new LNeg(expr);
            } else if (type == StandardType.FLOAT) {
                typeInfo = FLOAT;
                return new FNeg(expr);
            } else if (type == StandardType.DOUBLE) {
                typeInfo = DOUBLE;
                return new DNeg(expr);
            } else {
                log.error(this.expr.getStart(), this.expr.getEnd(), "Operator '-' cannot be applied to '" +
                        type.getResolvablePath() + "'");
                return null;
            }
        }
    }
}
