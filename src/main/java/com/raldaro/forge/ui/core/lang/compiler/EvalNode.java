/*
 * Compiles the eval() statement by looking up the expression registered under a property name and
 * wrapping it in a statement that evaluates it. With one name, the type of the current "this"
 * object must be an ExpressionContainer that holds that name. With a child name, the named
 * property of that type must itself be an ExpressionContainer that holds the child name. Each
 * failed lookup logs an error at the offending symbol and returns null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.statements.EvalChildProperty;
import com.raldaro.forge.ui.core.lang.statements.EvalProperty;
import com.raldaro.forge.ui.core.lang.statements.PropertyBinding;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is called the eval() statement, which evaluates the expression
 * registered on a property.
 *
 */
class EvalNode extends StatementNode {
   private final Symbol property;
   /**
    * Null when eval() names only a single property, which selects the first branch of compile.
    */
   private final Symbol childProperty;

   public EvalNode(@NotNull Symbol property, @Nullable Symbol childProperty) {
      this.property = property;
      this.childProperty = childProperty;
   }

   @Override
   public Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
       Symbol returnType, @Nullable TypeArgument expectedType, @Nullable StatementReturnInfo returnInfo) {

      // The first element of the scope's "this" pair supplies the type used for every lookup, and
      // the second element is passed into the statement that is built.
      Type type = scope.getThis().getFirst().getType();

      if (childProperty == null) {
         if (!(type instanceof ExpressionContainer)) {
            log.error(start, end, "The type '" + type.getResolvablePath() + "' doesn't support evaluating properties");
            return null;
         }

         String propName = (String) property.value;

         // A null result means no expression is registered under this name, which is reported as
         // an error rather than a missing property.
         PropertyBinding eval = ((ExpressionContainer) type).getRegisteredExpression(propName);
         if (eval == null) {
            log.error(property.getStart(), property.getEnd(), "The property '" + propName +
                "' doesn't have a registered expression");
            return null;
         }

         // The line comes from this node's start symbol, so the runtime statement is tied to the
         // eval() source line.
         return new EvalProperty(scope.getContainer(), Symbol.getLine(start), scope.getThis().getSecond(), propName, eval);

      } else { // Evaluating the property of a property
         String propName = (String) property.value;

         // This local shadows the field of the same name, so error locations below use
         // this.property to point at the source symbol.
         Property property = type.getProperty(propName);
         if (property == null) {
            log.error(this.property, "Property '" + propName + "' not found in type '" + type.getResolvablePath() + '\'');
            return null;
         }

         if (!(property instanceof ExpressionContainer)) {
            log.error(this.property, "The property '" + propName + "' doesn't support evaluating child properties");
            return null;
         }

         String childName = (String) childProperty.value;

         PropertyBinding eval = ((ExpressionContainer) property).getRegisteredExpression(childName);
         if (eval == null) {
            log.error(childProperty.getStart(), childProperty.getEnd(), "The property '" + childName +
                "' doesn't have a registered expression");
            return null;
         }

         return new EvalChildProperty(scope.getContainer(), Symbol.getLine(start), scope.getThis().getSecond(), propName,
                                      childName, eval);
      }
   }
}
