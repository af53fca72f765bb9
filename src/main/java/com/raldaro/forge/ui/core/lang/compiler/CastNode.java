/*
 * Compiles an explicit cast. It resolves the target type, optionally with type arguments, and then
 * compiles the operand. A redundant cast is dropped with a warning, and a conversion between the
 * four numeric types inserts a conversion expression. A cast where the operand's type accepts the
 * target passes the operand through unchanged; anything else logs an inconvertible-types error.
 * The result always keeps the operand's nullability.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CastNode extends ExpressionNode
{
	private final Symbol type;
	private final Symbol arguments;
	private final ExpressionNode expr;
	
	public CastNode(@NotNull Symbol type, @Nullable Symbol arguments, @NotNull Symbol expr)
	{
		this.type = type;
		this.arguments = arguments;
		this.expr = (ExpressionNode) expr;
	}
	
	@Override
	public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log)
	{
		// The class is compared exactly, so only a plain Symbol or a NameNode is accepted as the
		// target, not subclasses of either.
		Class<?> elementClass = type.getClass();
		if (elementClass != Symbol.class && elementClass != NameNode.class)
		{
			log.error(type.getStart(), type.getEnd(), "Unexpected type expression");
			return null;
		}
		
		Type type_ = resolveType(type, namespace, scope, log);
		if (type_ == null)
			return null;
		
		// Optional type arguments are applied to the resolved type before it is used.
		if (arguments != null)
		{
			type_ = TypeArgumentNode.compileList(type, type_, arguments, namespace, scope, log);
			if (type_ == null)
				return null;
		}
		
		Expression compiledExpr = expr.compile(namespace, scope, log);
		if (compiledExpr == null)
			return null;
		
		TypeArgument exprTypeInfo = expr.getTypeInfo();
		Type exprType = exprTypeInfo.getType();
		
		// Nullability comes from the operand, so casting a nullable value yields a nullable
		// result.
		TypeArgument newTypeInfo = new TypeArgument(type_, exprTypeInfo.isNullable());
		
		// When the operand already fits the target, the compiled expression is returned unwrapped
		// and only its type info changes.
		if (type_.isAssignableFrom(exprType))
		{
			log.warn(start, end, "Casting '" + exprTypeInfo + "' to '" + newTypeInfo + "' is redundant");
			
			typeInfo = newTypeInfo;
			return compiledExpr;
		}
		
		// Numeric conversions. For example, casting a DOUBLE to INTEGER wraps the operand in d2i
		// and types the result as INTEGER.
		if (type_ == StandardType.INTEGER)
		{
			if (exprType == StandardType.LONG)
			{
				typeInfo = newTypeInfo;
				return l2i(compiledExpr);
			}
			else if (exprType == StandardType.FLOAT)
			{
				typeInfo = newTypeInfo;
				return f2i(compiledExpr);
			}
			else if (exprType == StandardType.DOUBLE)
			{
				typeInfo = newTypeInfo;
				return d2i(compiledExpr);
			}
		}
		else if (type_ == StandardType.LONG)
		{
			if (exprType == StandardType.INTEGER)
			{
				typeInfo = newTypeInfo;
				return i2l(compiledExpr);
			}
			else if (exprType == StandardType.FLOAT)
			{
				typeInfo = newTypeInfo;
				return f2l(compiledExpr);
			}
			else if (exprType == StandardType.DOUBLE)
			{
				typeInfo = newTypeInfo;
				return d2l(compiledExpr);
			}
		}
		else if (type_ == StandardType.FLOAT)
		{
			if (exprType == StandardType.INTEGER)
			{
				typeInfo = newTypeInfo;
				return i2f(compiledExpr);
			}
			else if (exprType == StandardType.LONG)
			{
				typeInfo = newTypeInfo;
				return l2f(compiledExpr);
			}
			else if (exprType == StandardType.DOUBLE)
			{
				typeInfo = newTypeInfo;
				return d2f(compiledExpr);
			}
		}
		else if (type_ == StandardType.DOUBLE)
		{
			if (exprType == StandardType.INTEGER)
			{
				typeInfo = newTypeInfo;
				return i2d(compiledExpr);
			}
			else if (exprType == StandardType.LONG)
			{
				typeInfo = newTypeInfo;
				return l2d(compiledExpr);
			}
			else if (exprType == StandardType.FLOAT)
			{
				typeInfo = newTypeInfo;
				return f2d(compiledExpr);
			}
		}
		
		// Reached when the operand's type accepts the target type; the expression is returned
		// as-is, with only its type info changed.
		if (exprType.isAssignableFrom(type_))
		{
			typeInfo = newTypeInfo;
			return compiledExpr;
		}
		else
		{
			// Reached for any pair with no assignability in either direction that is not one of
			// the numeric conversions above.
			log.error(start, end, "Inconvertible types; cannot cast '" + exprTypeInfo + "' to '" + newTypeInfo + '\'');
			return null;
		}
	}
}
