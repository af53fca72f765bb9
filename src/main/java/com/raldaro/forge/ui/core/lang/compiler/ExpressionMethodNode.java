/*
 * Compiles a method call on the value of a target expression, such as $this.list.addItem(). The
 * target is compiled first, and its type decides the route: strings, lists, sets, maps and type
 * descriptors go to their built-in handlers. If no handler takes the name, a method declared on
 * the type is used, and after that a Function-valued property is read and invoked. Anything left
 * unresolved logs an error at the method name and returns null.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.GetProp;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles $this.list.addItem().
 *
 */
class ExpressionMethodNode extends BaseMethodNode {
   private final ExpressionNode target;
   private final Symbol name;

   public ExpressionMethodNode(@Nullable Symbol target, @NotNull Symbol name, @NotNull Symbol arguments) {
      super(arguments);
      this.target = (ExpressionNode) target;
      this.name = name;
   }

   @Override
   @Nullable
   public Expression compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log) {
      // A plain compile goes through the assignment path, with this node as the return-type symbol
      // and OBJECT as the expected type.
      return compileForAssignment(namespace, scope, log, this, OBJECT);
   }

   @Override
   public Expression compileForAssignment(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log,
                                          @NotNull Symbol returnType, @NotNull TypeArgument expectedType) {
      Expression target = this.target.compile(namespace, scope, log);
      if (target == null) {
         return null;
      }

      String name = (String) this.name.value;
      // The target's type info is read only after it has been compiled.
      TypeArgument ti = this.target.getTypeInfo();
      Type type = ti.getType();

      // String is matched by identity, while the other kinds use isAssignableFrom so subtypes also
      // match. Only the first matching kind is tried, and if its handler returns false, control
      // falls through to the method lookup.
      if (StandardType.STRING == type) {
         NameNode.State state = new NameNode.State(this);
         if (handleStringMethod(namespace, scope, log, state, this.name, 0, target, ti)) {
            return state.getExpression();
         }
      } else if (StandardType.LIST.isAssignableFrom(type)) {
         NameNode.State state = new NameNode.State(this);
         if (handleListMethod(namespace, scope, log, state, this.name, 0, target, ti)) {
            return state.getExpression();
         }
      } else if (StandardType.SET.isAssignableFrom(type)) {
         NameNode.State state = new NameNode.State(this);
         if (handleSetMethod(namespace, scope, log, state, this.name, 0, target, ti)) {
            return state.getExpression();
         }
      } else if (StandardType.MAP.isAssignableFrom(type)) {
         NameNode.State state = new NameNode.State(this);
         if (handleMapMethod(namespace, scope, log, state, this.name, 0, target, ti, expectedType)) {
            return state.getExpression();
         }
      } else if (StandardType.TYPE_DESCRIPTOR.isAssignableFrom(type)) {
         NameNode.State state = new NameNode.State(this);
         if (handleTypeMethod(namespace, scope, log, state, this.name, 0, target, this.target, ti, expectedType)) {
            return state.getExpression();
         }
      }

      // Methods are checked before properties, so a name that is both a method and a property
      // resolves to the method.
      Method method = type.getMethod(name);
      if (method != null) {
         return handleMethod(namespace, scope, log, this.name, target, method, expectedType);
      }

      Property property = type.getProperty(name);
      if (property != null) {
         Type pt = property.getValueType();
         // Properties whose value type is not a Function fall through to the error below. For a
         // Function property, GetProp reads the property from the target and the result is invoked
         // with the arguments.
         if (StandardType.FUNCTION.isAssignableFrom(pt)) {
            return buildInvokeFunction(namespace, scope, log, this.name, new GetProp(target, name), pt, expectedType);
         }
      }

      log.error(this.name.getStart(), this.name.getEnd(), "Cannot resolve symbol '" + name + '\'');
      return null;
   }
}
