/*
 * Compiles a closure with a statement-block body. This is only allowed in an assignment context,
 * where an expected Function type supplies the parameter tuple and the return type. The code opens
 * a scope block, declares the parameters, compiles the statements and reads the scope size. It
 * then closes the block and checks that a non-void body ends in a return. The resulting function
 * type is narrowed when fewer parameters were used or the body returns a type different from the
 * expected one.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.BlockClosure;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class BlockClosureNode extends BaseClosureNode
{
	private final Symbol parameters;
	private final Symbol statements;
	
	public BlockClosureNode(@NotNull Symbol parameters, @NotNull Symbol statements)
	{
		this.parameters = parameters;
		this.statements = statements;
	}
	
	@Override
	public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
	{
		// Without an expected type there is nothing to derive parameter types from, so plain
		// compilation always fails.
		log.error(start, end, "Closures can only be used in assignment expressions");
		return null;
	}
	
	@Override
	public Expression compileForAssignment(@NotNull Namespace namespace, @NotNull Scope scope,
		@NotNull CompilationLog log, @NotNull Symbol valueSymbol, @NotNull TypeArgument expected)
	{
		Type expectedType = expected.getType();
		if (!StandardType.FUNCTION.isAssignableFrom(expectedType))
		{
			log.error(this, "The expected type must be Function");
			return null;
		}
		
		// Index 0 is taken as the parameter tuple type and index 1 as the return type.
		List<TypeArgument> triedTypeArguments = expectedType.getTypeArguments();
		
		TypeArgument expectedParametersInfo = triedTypeArguments.get(0);
		List<TypeArgument> parametersInfo = expectedParametersInfo.getType().getTypeArguments();
		
		TypeArgument expectedReturnInfo_ = triedTypeArguments.get(1);
		TypeArgument expectedReturnInfo = new TypeArgument(expectedReturnInfo_.getType(),
			expectedReturnInfo_.isNullable());
		
		// Every exit after this point must call endBlock; the parameter-failure path closes the
		// block itself before returning.
		scope.startBlock();
		// Null means the parameters could not be declared; otherwise the value is compared against
		// the expected parameter count below.
		Integer optionalParameterIndex = addParameters(scope, parametersInfo, parameters, log);
		if (optionalParameterIndex == null)
		{
			scope.endBlock();
			return null;
		}
		
		//noinspection unchecked
		List<Symbol> statements = (List<Symbol>) this.statements.value;
		
		StatementReturnInfo statementReturnInfo = new StatementReturnInfo();
		
		List<Statement> compiledStatements = compileStatements(namespace, scope, log, valueSymbol,
			expectedReturnInfo, statementReturnInfo, statements);
		
		// Read while the block is still open, then passed to BlockClosure with the compiled
		// statements.
		int scopeSize = scope.size();
		
		scope.endBlock();
		
		// Checked only after endBlock, so the scope stays balanced even when a statement fails.
		if (compiledStatements == null)
			return null;
		
		// A non-void expected return needs the last statement to be a return; an empty or null
		// statement list fails here, with the error placed at the closure's end.
		if (expectedReturnInfo.getType() != StandardType.VOID
			&& (statements == null || !StatementNode.isLastReturn(statements)))
		{
			log.error(end, end, "Missing return statement");
			return null;
		}
		
		TypeArgument statementReturnInfo_ = statementReturnInfo.getInfo();
		
		// A body that never returned a value is typed as returning VOID.
		TypeArgument returnInfo = statementReturnInfo_ == null ? VOID : statementReturnInfo_;
		
		Type type;
		
		// Uses only the leading parameters. For example, expecting Function<(A, B), R> with an
		// index of 1 gives Function<(A), returnInfo>; an index of 0 gives the plain TUPLE type as
		// the parameter type.
		if (optionalParameterIndex < parametersInfo.size())
		{
			type = StandardType.FUNCTION.construct(
				new TypeArgument(optionalParameterIndex == 0 ? StandardType.TUPLE :
					new TupleType(parametersInfo.subList(0, optionalParameterIndex))),
				returnInfo);
			
			typeInfo = new TypeArgument(type);
		}
		else if (!expectedReturnInfo_.equals(returnInfo))
		{
			type = StandardType.FUNCTION.construct(expectedParametersInfo, returnInfo);
			
			typeInfo = new TypeArgument(type);
		}
		else
		{
			// Full parameter list and an unchanged return type, so the expected type is reused
			// as-is.
			type = expectedType;
			typeInfo = expected;
		}
		
		return new BlockClosure(getTypeExpression(scope, type), scopeSize, compiledStatements);
	}
}
