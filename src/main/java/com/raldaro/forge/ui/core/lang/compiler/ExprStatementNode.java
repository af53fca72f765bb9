/*
 * Compiles an expression used as a statement: the expression is compiled on its own and wrapped in
 * an EvaluateExpression tagged with the source line. A failed compile returns null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.EvaluateExpression;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiles statements that are just expressions.
 *
 */
class ExprStatementNode extends StatementNode {
   private final Symbol expr;

   public ExprStatementNode(@NotNull Symbol expr) {
      this.expr = expr;
   }

   @Override
   public Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
       Symbol returnType, @Nullable TypeArgument expectedType, @Nullable StatementReturnInfo returnInfo) {

      // The cast requires the child symbol to be an ExpressionNode, and returnType, expectedType
      // and returnInfo are not used.
      Expression expr = ((ExpressionNode) this.expr).compile(namespace, scope, log);
      if (expr == null) {
         return null;
      }
      return new EvaluateExpression(scope.getContainer(), Symbol.getLine(start), expr);
   }
}
