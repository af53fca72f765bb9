/*
 * Base class for binary numeric operators. It compiles the left and then the right operand. If
 * both operands are constants, it folds them into a new Constant; otherwise it builds a runtime
 * expression. In both cases the narrower operand is promoted along int, long, float, double, and
 * typeInfo is set to the promoted type. Subclasses supply the arithmetic through four
 * handle*Literals hooks and four create*Expression hooks; this class only chooses which hook to
 * call. Any operand type outside those four numeric types logs an error spanning both operands and
 * yields null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BinaryNode extends ExpressionNode
{
	protected final ExpressionNode left;
	protected final ExpressionNode right;
	
	/**
	 * A symbol that is not an ExpressionNode fails here with a ClassCastException, not a logged
	 * error.
	 */
	protected BinaryNode(@NotNull Symbol left, @NotNull Symbol right)
	{
		this.left = (ExpressionNode) left;
		this.right = (ExpressionNode) right;
	}
	
	/**
	 * The operator character only appears in error messages; the arithmetic itself comes from the
	 * subclass hooks.
	 */
	@Nullable
	protected Expression compileNumericExpression(@NotNull Namespace namespace, @NotNull Scope scope,
		char operator, @NotNull CompilationLog log)
	{
		// If the left operand fails, the right one is never compiled, so only the left operand's
		// errors are logged.
		Expression leftExpression = left.compile(namespace, scope, log);
		if (leftExpression == null)
			return null;
		
		Expression rightExpression = right.compile(namespace, scope, log);
		if (rightExpression == null)
			return null;
		
		// Read only after both compiles, because compiling is what fills in each operand's type
		// info.
		TypeArgument leftExpressionTypeInfo = left.getTypeInfo();
		TypeArgument rightExpressionTypeInfo = right.getTypeInfo();
		
		Type leftExpressionType = leftExpressionTypeInfo.getType();
		Type rightExpressionType = rightExpressionTypeInfo.getType();
		
		// Folding happens only when both sides are constants; a constant mixed with a non-constant
		// becomes a runtime expression.
		if (leftExpression instanceof Constant && rightExpression instanceof Constant)
		{
			return handleLiterals(operator, log, (Constant) leftExpression, (Constant) rightExpression,
				leftExpressionType, rightExpressionType);
		}
		else
		{
			return handleExpressions(operator, log, leftExpression, rightExpression, leftExpressionType, rightExpressionType);
		}
	}
	
	@Nullable
	protected Expression handleExpressions(char operator, @NotNull CompilationLog log, @NotNull Expression left,
		@NotNull Expression right, @NotNull Type leftType, @NotNull Type rightType)
	{
		// Result type is the wider operand type. For example, INTEGER with DOUBLE wraps the left
		// side in i2d, calls createDoubleExpression and sets typeInfo to DOUBLE. LONG with FLOAT
		// yields FLOAT, matching Java's binary numeric promotion.
		if (leftType == StandardType.INTEGER)
		{
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = INTEGER;
				return createIntExpression(left, right);
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = LONG;
				return createLongExpression(i2l(left), right);
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = FLOAT;
				return createFloatExpression(i2f(left), right);
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(i2d(left), right);
			}
		}
		else if (leftType == StandardType.LONG)
		{
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = LONG;
				return createLongExpression(left, i2l(right));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = LONG;
				return createLongExpression(left, right);
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = FLOAT;
				return createFloatExpression(l2f(left), right);
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(l2d(left), right);
			}
		}
		else if (leftType == StandardType.FLOAT)
		{
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = FLOAT;
				return createFloatExpression(left, i2f(right));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = FLOAT;
				return createFloatExpression(left, l2f(right));
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = FLOAT;
				return createFloatExpression(left, right);
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(f2d(left), right);
			}
		}
		else if (leftType == StandardType.DOUBLE)
		{
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(left, i2d(right));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(left, l2d(right));
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(left, f2d(right));
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return createDoubleExpression(left, right);
			}
		}
		
		// Reached when either side is not one of the four numeric standard types, for example a
		// string operand.
		log.error(this.left.getStart(), this.right.getEnd(),
			"Operator '" + operator + "' cannot be applied to '" + leftType.getResolvablePath() + "', '" +
			rightType.getResolvablePath() + '\'');
		return null;
	}
	
	@Nullable
	protected Expression handleLiterals(char operator, @NotNull CompilationLog log, @NotNull Constant left,
		@NotNull Constant right, @NotNull Type leftType, @NotNull Type rightType)
	{
		Object leftValue = left.getValue();
		Object rightValue = right.getValue();
		
		// A null on either side yields the shared NULL literal with NULL type, whatever the
		// operator and declared types.
		if (leftValue == null || rightValue == null)
		{
			typeInfo = NULL;
			return LiteralNode.NULL_NODE.getConstant();
		}
		
		if (leftType == StandardType.INTEGER)
		{
			// These casts rely on a constant's boxed value matching its declared type, such as an
			// Integer for INTEGER.
			Integer left_ = (Integer) leftValue;
			
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = INTEGER;
				return new Constant(handleIntLiterals(left_, (Integer) rightValue));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = LONG;
				// The Integer unboxes and widens to long for the hook. For example, 2 and 3L call
				// handleLongLiterals(2, 3) with typeInfo LONG.
				return new Constant(handleLongLiterals(left_, (Long) rightValue));
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = FLOAT;
				return new Constant(handleFloatLiterals(left_, (Float) rightValue));
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Double) rightValue));
			}
		}
		else if (leftType == StandardType.LONG)
		{
			Long left_ = (Long) leftValue;
			
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = LONG;
				return new Constant(handleLongLiterals(left_, (Integer) rightValue));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = LONG;
				return new Constant(handleLongLiterals(left_, (Long) rightValue));
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = FLOAT;
				return new Constant(handleFloatLiterals(left_, (Float) rightValue));
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Double) rightValue));
			}
		}
		else if (leftType == StandardType.FLOAT)
		{
			Float left_ = (Float) leftValue;
			
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = FLOAT;
				return new Constant(handleFloatLiterals(left_, (Integer) rightValue));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = FLOAT;
				return new Constant(handleFloatLiterals(left_, (Long) rightValue));
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = FLOAT;
				return new Constant(handleFloatLiterals(left_, (Float) rightValue));
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Double) rightValue));
			}
		}
		else if (leftType == StandardType.DOUBLE)
		{
			Double left_ = (Double) leftValue;
			
			if (rightType == StandardType.INTEGER)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Integer) rightValue));
			}
			else if (rightType == StandardType.LONG)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Long) rightValue));
			}
			else if (rightType == StandardType.FLOAT)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Float) rightValue));
			}
			else if (rightType == StandardType.DOUBLE)
			{
				typeInfo = DOUBLE;
				return new Constant(handleDoubleLiterals(left_, (Double) rightValue));
			}
		}
		
		// Same error as in handleExpressions, spanning from the left operand's start to the right
		// operand's end.
		log.error(this.left.getStart(), this.right.getEnd(), "Operator '" + operator +
			"' cannot be applied to '" + leftType.getResolvablePath() + "', '" +
			rightType.getResolvablePath() + '\'');
		return null;
	}
	
	/**
	 * The returned object becomes the folded Constant's value, while typeInfo is set by the
	 * caller. Its boxed class should match that type, because a later fold casts the value by its
	 * declared type.
	 */
	protected abstract Object handleIntLiterals(int left, int right);
	
	protected abstract Object handleLongLiterals(long left, long right);
	
	protected abstract Object handleFloatLiterals(float left, float right);
	
	protected abstract Object handleDoubleLiterals(double left, double right);
	
	/**
	 * Both operands arrive already converted to the hook's type, so implementations need no
	 * promotion of their own.
	 */
	@NotNull
	protected abstract Expression createIntExpression(@NotNull Expression left, @NotNull Expression right);
	
	@NotNull
	protected abstract Expression createLongExpression(@NotNull Expression left, @NotNull Expression right);
	
	@NotNull
	protected abstract Expression createFloatExpression(@NotNull Expression left, @NotNull Expression right);
	
	@NotNull
	protected abstract Expression createDoubleExpression(@NotNull Expression left, @NotNull Expression right);
}
