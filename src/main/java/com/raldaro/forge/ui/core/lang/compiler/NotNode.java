/*
 * Compiles the logical '!' operator, accepting only boolean operands and folding a constant
 * operand into a constant result with a warning.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.Not;

import org.jetbrains.annotations.NotNull;

class NotNode extends ExpressionNode
{
    private final ExpressionNode expr;

    public NotNode(@NotNull Symbol expr)
    {
        this.expr = (ExpressionNode) expr;
    }

    @Override
    public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
    {
        final Expression expr = this.expr.compile(namespace, scope, log);
        if (expr == null) {
            return null;
        }

        // The operand's type info is read after compiling it, because each node's compile is where
        // its typeInfo is filled in.
        final TypeArgument info = this.expr.getTypeInfo();

        if (info.getType() != StandardType.BOOLEAN) {
            log.error(this.expr.getStart(), this.expr.getEnd(), "Operator '!' cannot be applied to '" + info + "'");
            return null;
        }

        if (expr instanceof Constant) {
            final Object value = ((Constant) expr).getValue();

            log.warn(this.expr.getStart(), this.expr.getEnd(), "The condition always evaluates to " + value);

            // A null boolean constant is passed through as null instead of being negated, and the
            // result type becomes the null type.
            if (value == null) {
                this.typeInfo = NULL;
                return LiteralNode.NULL_NODE.getConstant();
            }

            this.typeInfo = BOOLEAN;
            // Otherwise the value is a Boolean, e.g. constant true becomes constant false.
            return new Constant(!((Boolean) value).booleanValue());
        }

        this.typeInfo = BOOLEAN;
        return new Not(expr);
    }
}
