/*
 * Compiles an if/else statement in a fixed order: the condition, which must be boolean, then the
 * true branch, then the optional false branch. Both branches get the same scope, expected type and
 * return info. The first failure makes the whole statement null. The resulting If records the
 * scope's container and the source line. isReturn holds only when both branches return, so an if
 * without else never counts as returning.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.If;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conditional statement.
 *
 */
class IfNode extends StatementNode {
  /**
   * The condition.
   */
  private final ExpressionNode condition;
  /**
   * The code to be executed in case of true condition. It should be a
   * statement node.
   */
  private final Symbol ifTrue;
  /**
   * The code to be executed in case of false condition. It should be either a
   * statement node or null when there is no else branch.
   */
  private final Symbol ifFalse;

  public IfNode(
          @NotNull final Symbol condition,
          @NotNull final Symbol ifTrue,
          @Nullable final Symbol ifFalse) {
    // A condition symbol that is not an ExpressionNode throws a ClassCastException here.
    this.condition = (ExpressionNode) condition;
    this.ifTrue = ifTrue;
    this.ifFalse = ifFalse;
  }

  @Override
  public Statement compile(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log,
          final Symbol typeSymbol,
          @Nullable final TypeArgument expectedInfo,
          @Nullable final StatementReturnInfo returnInfo) {
    // The condition goes first so a bad condition stops compilation before any branch logs its own
    // errors.
    final Expression conditionExpr = compileCondition(namespace, scope, log);
    if (conditionExpr == null) {
      return null;
    }
    // Branch symbols that are not statement nodes make this return null without logging anything.
    if (!(ifTrue instanceof StatementNode) || (ifFalse != null && !(ifFalse instanceof StatementNode))) {
      return null;
    }
    // No new scope is created, so declarations in a branch are compiled in the enclosing scope.
    final Statement trueStatement = ((StatementNode) ifTrue).compile(namespace, scope, log, typeSymbol, expectedInfo, returnInfo);
    if (trueStatement == null) {
      return null;
    }
    final Statement falseStatement;
    // No else branch gives a null false statement, which If receives as is.
    if (ifFalse == null) {
      falseStatement = null;
    } else {
      falseStatement = ((StatementNode) ifFalse).compile(namespace, scope, log, typeSymbol, expectedInfo, returnInfo);
      if (falseStatement == null) {
        return null;
      }
    }
    return new If(
            scope.getContainer(),
            getLine(start),
            conditionExpr,
            trueStatement,
            falseStatement);
  }

  @Override
  public boolean isReturn() {
    // Without an else, ifFalse is null and fails instanceof, so the result is false.
    return ifTrue instanceof StatementNode
            && ((StatementNode) ifTrue).isReturn()
            && ifFalse instanceof StatementNode && ((StatementNode) ifFalse).isReturn();
  }

  @Nullable
  private Expression compileCondition(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log) {
    // Uses compileForAssignment with BOOLEAN as the target so nodes can adapt to it; a localized
    // string falls back to compile, gets STRING, and is rejected below.
    final Expression conditionExpr = condition.compileForAssignment(namespace, scope, log, this, BOOLEAN);
    if (conditionExpr == null) {
      return null;
    }
    final TypeArgument info = condition.getTypeInfo();
    // Only the type is compared, so the nullable flag of the condition's type info is not checked
    // here.
    if (info.getType() != StandardType.BOOLEAN) {
      log.error(condition.getStart(), condition.getEnd(), "Type mismatch, expecting '" + StandardType.BOOLEAN.getResolvablePath() + "', found '" + info + "'");
      return null;
    }
    return conditionExpr;
  }
}
