/*
 * Compiles subtraction by passing '-' to the numeric compilation inherited from BinaryNode and
 * supplying its per-type pieces. The handle methods subtract two already-known values of one
 * numeric type and return the result boxed. The create methods wrap two compiled operands in the
 * int, long, float or double subtraction expression.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.lang.expressions.DSub;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.FSub;
import com.raldaro.forge.ui.core.lang.expressions.ISub;
import com.raldaro.forge.ui.core.lang.expressions.LSub;

import org.jetbrains.annotations.NotNull;

class SubtractNode extends BinaryNode {

	public SubtractNode(@NotNull Symbol left, @NotNull Symbol right) {
		super(left, right);
	}

	@Override
	public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
		return compileNumericExpression(namespace, scope, '-', log);
	}

	@Override
	protected Object handleIntLiterals(int lv, int rv) {
		// Java int arithmetic wraps on overflow, so (Integer.MIN_VALUE, 1) yields
		// Integer.MAX_VALUE, while (5, 7) yields -2.
		return lv - rv;
	}

	@Override
	protected Object handleLongLiterals(long lv, long rv) {
		return lv - rv;
	}

	@Override
	protected Object handleFloatLiterals(float lv, float rv) {
		return lv - rv;
	}

	@Override
	protected Object handleDoubleLiterals(double lv, double rv) {
		return lv - rv;
	}

	@Override
	@NotNull
	protected Expression createIntExpression(@NotNull Expression le, @NotNull Expression re) {
		return new ISub(le, re);
	}

	@Override
	@NotNull
	protected Expression createLongExpression(@NotNull Expression le, @NotNull Expression re) {
		return new LSub(le, re);
	}

	@Override
	@NotNull
	protected Expression createFloatExpression(@NotNull Expression le, @NotNull Expression re) {
		return new FSub(le, re);
	}

	@Override
	@NotNull
	protected Expression createDoubleExpression(@NotNull Expression le, @NotNull Expression re) {
		return new DSub(le, re);
	}
}
