/*
 * Compiles a return statement by checking its value against the type the enclosing method or
 * closure expects. A value is compiled against that type and checked for assignability. When a
 * return-info collector is given, the value's type is merged into it. A return with no value is
 * accepted only for void. The result is a Return bound to the scope's container and source line,
 * holding the compiled value or null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.Return;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReturnNode extends StatementNode
{
    private final Symbol expression;

    public ReturnNode(@NotNull Symbol expression)
    {
        this.expression = expression;
    }

    @Override
    public Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
            Symbol typeSymbol, @Nullable TypeArgument expectedInfo, @Nullable StatementReturnInfo returnInfo)
    {
        // A null expected type means there is no enclosing method or closure to return from.
        if (expectedInfo == null) {
            log.error(this, "The return statement can only be used in methods or closures");
            return null;
        }

        assert typeSymbol != null : "The type symbol should not be null";

        Expression compiled = null;
        if (this.expression instanceof ExpressionNode) {
            final ExpressionNode node = (ExpressionNode) this.expression;
            // The expected type is passed in so the value is compiled in an assignment context
            // before the assignability check below.
            compiled = node.compileForAssignment(namespace, scope, log, typeSymbol, expectedInfo);
            if (compiled == null) {
                return null;
            }

            final TypeArgument info = node.getTypeInfo();
            if (!isAssignableTo(info, expectedInfo)) {
                log.error(this.expression.getStart(), this.expression.getEnd(), "Type mismatch, expecting '"
                        + expectedInfo + "', found '" + info + "'");
                return null;
            }

            // Returning the null literal where non-null is declared only warns, because the
            // assignability check above let it through.
            if (!expectedInfo.isNullable() && info == NULL) {
                log.warn(this.expression, "'null' is returned from a method declared as non-nullable");
            }

            if (returnInfo != null) {
                final TypeArgument typeInfo = node.getTypeInfo();
                final TypeArgument previousReturnInfo = returnInfo.getInfo();
                if (previousReturnInfo == null) {
                    returnInfo.setInfo(typeInfo);
                } else {
                    // Later returns are merged with earlier ones: the types join through
                    // getCommonType, and the result is nullable if either side was, e.g. a
                    // non-null return followed by a nullable one gives a nullable common type.
                    returnInfo.setInfo(new TypeArgument(TypeUtils.getCommonType(previousReturnInfo.getType(),
                            typeInfo.getType()), previousReturnInfo.isNullable() || typeInfo.isNullable()));
                }
            }
        } else {
            // Without an expression node the return carries no value, which fits only a void
            // expected type.
            if (expectedInfo.getType() != StandardType.VOID) {
                log.error(this.expression.getStart(), this.expression.getEnd(), "Type mismatch, expecting '"
                        + expectedInfo + "', found '" + StandardType.VOID.getResolvablePath() + '\'');
                return null;
            }

            if (returnInfo != null) {
                // A bare return sets the collected info to VOID outright instead of merging it
                // with earlier returns.
                returnInfo.setInfo(VOID);
            }
        }

        // For a bare return, compiled is still null here, so the Return carries no value.
        return new Return(scope.getContainer(), Symbol.getLine(this.start), compiled);
    }

    @Override
    public boolean isReturn()
    {
        return true;
    }
}
