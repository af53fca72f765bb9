/*
 * Compiles a typeof expression: it compiles the operand, then records as its result the
 * non-nullable type info for the type of the operand's type (getType().getType()), and wraps the
 * operand in a TypeOf expression. A failing operand gives null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.TypeOf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeOfNode extends ExpressionNode {
    private final ExpressionNode expr;

    public TypeOfNode(@NotNull Symbol expr) {
        this.expr = (ExpressionNode) expr;
    }

    @Nullable
    @Override
    public Expression compile(@NotNull Namespace namespace,
                              @NotNull Scope scope,
                              @NotNull CompilationLog log) {
        Expression expr = this.expr.compile(namespace, scope, log);
        if (expr == null) return null;

        TypeArgument info = this.expr.getTypeInfo();
        typeInfo = new TypeArgument(info.getType().getType());
        return new TypeOf(expr);
    }
}
