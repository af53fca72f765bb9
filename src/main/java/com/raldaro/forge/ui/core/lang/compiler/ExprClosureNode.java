/*
 * Compiles a "params -> expression" closure against an expected Function type. That type's first
 * argument is a tuple of parameter types and its second is the return type. Parameters are
 * declared in a fresh scope block and the body is compiled for assignment to the return type. The
 * resulting function type reflects how many parameters were actually declared and the body's own
 * type.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.lang.expressions.ExprClosure;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * a -> b closure node.
 *
 */
class ExprClosureNode extends BaseClosureNode {
   private final Symbol parameters;
   private final Symbol expr;

   public ExprClosureNode(@NotNull Symbol parameters, @NotNull Symbol expr) {
      this.parameters = parameters;
      this.expr = expr;
   }

   // Closure expressions can only be used in assignment expressions
   @Override
   public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
      // Outside an assignment there is no expected Function type to take parameter and return
      // types from, so this always fails.
      log.error(start, end, "Closures can only be used in assignment expressions");
      return null;
   }

   @Override
   public Expression compileForAssignment(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
                                          @NotNull Symbol returnType, @NotNull TypeArgument expectedType) {
      // Only expression bodies are handled; any other body returns null without logging.
      if (!(expr instanceof ExpressionNode)) {
         return null;
      }
      Type type = expectedType.getType();
      if (!StandardType.FUNCTION.isAssignableFrom(type)) {
         log.error(this, "The expected type must be Function");
         return null;
      }

      List<TypeArgument> args = type.getTypeArguments();
      TypeArgument lhs = args.get(0);
      List<TypeArgument> params = lhs.getType().getTypeArguments();
      TypeArgument rhs = args.get(1);
      TypeArgument ret = new TypeArgument(rhs.getType(), rhs.isNullable());

      scope.startBlock();

      // A null count means parameter declaration failed, and the block is still ended so the scope
      // stays balanced.
      Integer numParams = addParameters(scope, params, parameters, log);
      if (numParams == null) {
         scope.endBlock();
         return null;
      }

      ExpressionNode node = (ExpressionNode) this.expr;
      Expression expr = node.compileForAssignment(namespace, scope, log, returnType, ret);

      // The frame size is captured before endBlock, while the closure's parameters are still in
      // scope, and it is stored in the built closure.
      int frameSize = scope.size();

      scope.endBlock();

      if (expr == null) {
         return null;
      }

      TypeArgument retType = node.getTypeInfo();
      // Returning null from a non-nullable closure is only a warning; compilation still succeeds.
      if (!ret.isNullable() && retType == NULL) {
         log.warn(this.expr, "'null' is returned from a closure declared as non-nullable");
      }

      // If using fewer params than the type allows, then create a function with fewer params
      if (numParams < params.size()) {
         // Example: if the expected type is Function of (A, B) and the closure declares one
         // parameter, lhs becomes a tuple of [A]. With zero parameters it becomes the plain TUPLE
         // type.
         lhs = new TypeArgument(numParams == 0 ? StandardType.TUPLE : new TupleType(params.subList(0, numParams)));
      }

      Type innerType = StandardType.FUNCTION.construct(lhs, new TypeArgument(retType.getType(), retType.isNullable()));
      this.typeInfo = new TypeArgument(innerType);
      return new ExprClosure(getTypeExpression(scope, innerType), frameSize, expr);
   }
}
