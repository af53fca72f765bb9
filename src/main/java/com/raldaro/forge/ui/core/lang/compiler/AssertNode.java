/*
 * Compiles an assert statement node into an Assert statement. The condition is compiled against a
 * boolean target, and the message is compiled with no expected type. The result is rejected unless
 * the condition's type is the standard boolean type itself. Any failure yields null, and a
 * constant condition still compiles but draws a warning.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.Assert;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AssertNode extends StatementNode {

    /**
     * Both symbols must be ExpressionNode instances, or compile returns null.
     */
    private final Symbol condition;
    private final Symbol message;

    public AssertNode(@NotNull Symbol condition, @NotNull Symbol message) {
        this.condition = condition;
        this.message = message;
    }

    @Override
    @Nullable
    public Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log, @Nullable Symbol typeSymbol,
            @Nullable TypeArgument expectedInfo, @Nullable StatementReturnInfo returnInfo) {

        // A symbol that is not an expression node ends compilation with null, and no error is
        // logged by this method.
        if (!(condition instanceof ExpressionNode) || !(message instanceof ExpressionNode))
            return null;

        // The condition goes through compileForAssignment with itself as the name symbol and
        // BOOLEAN as the expected info, while the message is compiled with plain compile and no
        // expected type.
        Expression compiledCondition = ((ExpressionNode) condition).compileForAssignment(namespace, scope, log, condition, BOOLEAN);
        Expression compiledMessage = ((ExpressionNode) message).compile(namespace, scope, log);
        if (compiledCondition == null || compiledMessage == null)
            return null;

        TypeArgument info = ((ExpressionNode) condition).getTypeInfo();
        // This is an identity comparison with StandardType.BOOLEAN, so only that exact type passes
        // the check.
        if (info.getType() != StandardType.BOOLEAN) {
            log.error(condition, "Type mismatch, expecting '" + StandardType.BOOLEAN.getResolvablePath() + "', found '" + info + "'");
            return null;
        }

        // A condition that compiles to a Constant, such as one whose value is false, logs "The
        // condition always evaluates to false", but the Assert is still built.
        if (compiledCondition instanceof Constant) {
            Object value = ((Constant) compiledCondition).getValue();
            log.warn(condition.getStart(), condition.getEnd(), "The condition always evaluates to " + value);
        }

        return new Assert(compiledCondition, compiledMessage);
    }

}
