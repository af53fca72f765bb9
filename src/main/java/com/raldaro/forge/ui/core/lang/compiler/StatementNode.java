/*
 * Base for statement AST nodes, each compiling itself into a Statement, or null, from the
 * namespace, the variable scope, a log and optional init and return-type arguments.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class StatementNode extends ASTNode {

	@Nullable
	public abstract Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
	                                  @Nullable Symbol initSym, @Nullable TypeArgument initTypeArg, @Nullable StatementReturnInfo retTypeArgInfo);

	public boolean isReturn() {
		return false;
	}

	/**
	 * True only for a non-empty list whose last element is a StatementNode whose isReturn is true;
	 * any other symbol kind counts as no return.
	 */
	protected static boolean isLastReturn(@NotNull List<Symbol> nodes) {
		return !nodes.isEmpty() && nodes.get(nodes.size() - 1) instanceof StatementNode && ((StatementNode) nodes.get(nodes.size() - 1)).isReturn();
	}
}
