/*
 * Compiles a variable declaration, one type followed by one or more name and initializer
 * declarators, into a single Initialize statement. The declared type is resolved and its type
 * arguments applied. Then each declarator adds its variable to the scope and compiles its
 * initializer against that variable's type. Problems in one declarator are logged and the rest are
 * still processed, so a failing declaration reports every duplicate and mismatch before returning
 * null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.Initialize;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Variable declaration.
 *
 */
class DeclarationNode extends StatementNode {

    private final Symbol type;

    private final boolean nullable;

    private final Symbol arguments;

    private final Symbol declarators;

    public DeclarationNode(@NotNull final Symbol type, final boolean nullable,
                           @NotNull final Symbol arguments, @NotNull final Symbol declarators) {
        this.type = type;
        this.nullable = nullable;
        this.arguments = arguments;
        this.declarators = declarators;
    }

    /** {@inheritDoc} */
    @Nullable
    public Statement compile(@NotNull final Namespace namespace, @NotNull final Scope scope,
                             @NotNull final CompilationLog log, final Symbol typeSymbol,
                             @Nullable final TypeArgument expectedInfo,
                             @Nullable final StatementReturnInfo returnInfo) {
        Type declaredType = resolveType(type, namespace, scope, log);
        if (declaredType == null) {
            return null;
        }
        // A null from either type step stops the declaration before any variable is added to the
        // scope.
        declaredType = TypeArgumentNode.compileList(type, declaredType, arguments, namespace, scope, log);
        if (declaredType == null) {
            return null;
        }

        // Process declarators
        final int initial = scope.size();
        // initial, captured just above, is the scope size before this declaration, and it is
        // passed to Initialize along with the initializers in declarator order.
        @SuppressWarnings({"unchecked"}) final List<KeyValue> declaratorList = (List<KeyValue>) declarators.value;
        final List<Expression> expressions = new ArrayList<Expression>(declaratorList.size());
        boolean errors = false;
        for (KeyValue declarator : declaratorList) {
            final Symbol name = declarator.getName();
            final String varName = (String)name.value;
            if (scope.get(varName) == null) {
                // The variable joins the scope before its initializer compiles, so a later
                // declarator with the same name is reported as already defined.
                final TypeArgument varInfo = scope.add(varName, declaredType, nullable, false);
                final Symbol expr = declarator.getExpr();
                // A declarator without an expression node ends compilation at once with null,
                // without logging and without removing variables already added.
                if (!(expr instanceof ExpressionNode)) {
                    return null;
                }
                final ExpressionNode expression = (ExpressionNode)expr;
                final Expression compiled = expression.compileForAssignment(namespace, scope, log, type, varInfo);
                if (compiled == null) {
                    errors = true;
                } else {
                    final TypeArgument info = expression.getTypeInfo();
                    if (isAssignableTo(info, varInfo)) {
                        // A nullable value assigned to a non-nullable variable only warns. The
                        // NULL_NODE literal warns at the name that the variable should be
                        // initialized, an explicit null type warns at the expression, and other
                        // nullable values pass silently.
                        if (!nullable && info.isNullable()) {
                            if (expression == LiteralNode.NULL_NODE) {
                                log.warn(name.getStart(), name.getEnd(), "A non-nullable variable should be initialized");
                            } else if (info == NULL) {
                                log.warn(expression, "'null' is assigned to a non-nullable variable");
                            }
                        }
                        expressions.add(compiled);
                    } else {
                        errors = true;
                        log.error(expression.getStart(), expression.getEnd(),
                                  "Type mismatch, expecting '" + varInfo + "', found '" + info + '\'');
                    }
                }
            } else {
                // Redeclaring a name already in the scope, including one from an earlier
                // declarator of this same statement, is an error, but the loop continues.
                errors = true;
                log.error(name.getStart(), name.getEnd(), "Variable '" + varName + "' is already defined in the scope");
            }
        }
        return errors ? null : new Initialize(scope.getContainer(), Symbol.getLine(start), initial, expressions);
    }
}
