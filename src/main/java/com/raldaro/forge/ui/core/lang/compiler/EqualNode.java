/*
 * Compiles an equality comparison by compiling both operands, then either folding it to a boolean
 * constant when the outcome is fixed or building an Equal expression. Folding happens when both
 * sides compile to constants, or when one side has the null type and the other is declared
 * non-nullable. Each folded case logs a warning.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Equal;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles lhs == rhs.
 *
 */
class EqualNode extends ExpressionNode {
   protected final ExpressionNode left;
   protected final ExpressionNode right;

   public EqualNode(@NotNull Symbol left, @NotNull Symbol right) {
      this.left = (ExpressionNode) left;
      this.right = (ExpressionNode) right;
   }

   @Override
   public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
      Expression lhs, rhs;

      // A failed operand returns null at once, so the right side is never compiled and its errors
      // are not logged when the left side fails.
      if ((lhs = left.compile(namespace, scope, log)) == null) {
         return null;
      }
      if ((rhs = right.compile(namespace, scope, log)) == null) {
         return null;
      }

      // The result type is set before the folding branches, so every non-null return carries the
      // boolean type.
      typeInfo = BOOLEAN;

      // If both are constants return constant
      if (lhs instanceof Constant && rhs instanceof Constant) {
         Object lhsValue = ((Constant) lhs).getValue();
         Object rhsValue = ((Constant) rhs).getValue();
         // The comparison handles null values: two null constants compare equal, so null == null
         // folds to true, while a null left side with a non-null right side folds to false.
         boolean result = (lhsValue == null) ? (rhsValue == null) : lhsValue.equals(rhsValue);
         log.warn(left.getStart(), right.getEnd(), "The comparison always evaluates to " + result);
         return result ? LiteralNode.TRUE_NODE.getConstant() : LiteralNode.FALSE_NODE.getConstant();
      }

      TypeArgument ltype = left.getTypeInfo();
      TypeArgument rtype = right.getTypeInfo();

      // Example: comparing a non-nullable value with the null literal can never be true, so it
      // folds to false. Both types are read only after both compile calls have run.
      if ((!ltype.isNullable() && rtype == NULL) || (ltype == NULL && !rtype.isNullable())) {
         log.warn(this, "The condition is always false");
         return LiteralNode.FALSE_NODE.getConstant();
      }

      return new Equal(lhs, rhs);
   }
}
