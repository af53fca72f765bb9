/*
 * Compiles a braced statement block inside its own scope block, producing a StatementBlock that
 * carries the scope size read before the block closes. The value symbol, expected return type and
 * return tracker pass through unchanged, so returns inside the block are checked against the
 * enclosing function.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.statements.Statement;
import com.raldaro.forge.ui.core.lang.statements.StatementBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BlockNode extends StatementNode
{
	private final List<Symbol> statements;
	
	public BlockNode(@NotNull List<Symbol> statements)
	{
		this.statements = statements;
	}
	
	@Override
	public Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
		@Nullable Symbol valueSymbol, @Nullable TypeArgument expected, @Nullable StatementReturnInfo statementReturnInfo)
	{
		scope.startBlock();
		List<Statement> compiledStatements = compileStatements(namespace, scope, log, valueSymbol, expected,
			statementReturnInfo, statements);
		int size = scope.size();
		scope.endBlock();
		
		// Checked after endBlock so that the scope is closed even on failure.
		if (compiledStatements == null)
			return null;
		
		return new StatementBlock(size, compiledStatements);
	}
	
	@Override
	public boolean isReturn()
	{
		// A block counts as a return when isLastReturn holds for its statement list.
		return isLastReturn(statements);
	}
}
