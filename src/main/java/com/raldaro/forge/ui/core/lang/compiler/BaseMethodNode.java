/*
 * Compiles method and function calls of the expression language into typed expression trees and
 * reports problems to a CompilationLog. Each instance holds the argument nodes of one call, and
 * every successful path writes the result type into the inherited typeInfo field before it returns
 * or stores the built expression. handleMethod and the private buildInvokeFunction share one
 * generic path: compile the arguments, fill still-unknown type arguments from the expected type
 * through replaceReturnType, then build an InvokeMethod or InvokeFunction. The handle…Method
 * routines cover built-in string, list, set, map and type-descriptor members. Each first clears
 * the NameNode.State expression, so an error leaves it null, and returns false when the name was
 * not found.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.data.LocalTypeParameter;
import com.raldaro.forge.ui.core.data.ReplaceableType;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.lang.expressions.CollectionAdd;
import com.raldaro.forge.ui.core.lang.expressions.CollectionAddAll;
import com.raldaro.forge.ui.core.lang.expressions.CollectionForEach;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.InvokeFunction;
import com.raldaro.forge.ui.core.lang.expressions.InvokeMethod;
import com.raldaro.forge.ui.core.lang.expressions.ListAllSatisfy;
import com.raldaro.forge.ui.core.lang.expressions.ListAnySatisfy;
import com.raldaro.forge.ui.core.lang.expressions.ListFilter;
import com.raldaro.forge.ui.core.lang.expressions.ListFind;
import com.raldaro.forge.ui.core.lang.expressions.ListMap;
import com.raldaro.forge.ui.core.lang.expressions.ListReduce;
import com.raldaro.forge.ui.core.lang.expressions.ListSubList;
import com.raldaro.forge.ui.core.lang.expressions.MapClone;
import com.raldaro.forge.ui.core.lang.expressions.SetAsList;
import com.raldaro.forge.ui.core.lang.expressions.StringContains;
import com.raldaro.forge.ui.core.lang.expressions.StringContainsIgnoreCase;
import com.raldaro.forge.ui.core.lang.expressions.TypeIsAssignableFrom;
import com.raldaro.forge.ui.core.lang.expressions.TypeIsInstance;
import com.raldaro.forge.ui.core.lang.expressions.TypeNewInstance;
import com.raldaro.forge.ui.core.lang.expressions.TypedFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the argument symbol of a call, together with the shared logic that checks, compiles and
 * types those arguments against a method or function signature.
 */
abstract class BaseMethodNode extends ExpressionNode {

   /**
    * The symbol's value is read as a raw List of argument nodes; a null value counts as zero
    * arguments in checkArguments, and elements that are not ExpressionNode instances compile to
    * null.
    */
   protected final Symbol arguments;

   protected BaseMethodNode(@NotNull final Symbol arguments) {
      this.arguments = arguments;
   }

   /**
    * Handle any type of method call.
    *
    * @return the typed expression for the method, or null when there was an error. If an error has occurred, the error
    * will be logged and the call returns null.
    */
   @Nullable
   public Expression handleMethod(@NotNull final Namespace namespace,
                                  @NotNull final Scope scope,
                                  @NotNull final CompilationLog log,
                                  @NotNull final Symbol name,
                                  @NotNull final Expression target,
                                  @NotNull final Method method,
                                  @NotNull final TypeArgument expectedInfo) {
      // An unknown return type is rejected before any argument is compiled, so no argument errors
      // are logged for such a method.
      Type returnType = method.getReturnType();
      if (returnType == StandardType.UNKNOWN) {
         log.error(name.getStart(), name.getEnd(), "Return type for method '" + method.getName() + "' is unknown");
         return null;
      }
      // Compared by reference to Boolean.TRUE; the call still compiles normally after the warning.
      if (method.get("deprecated") == Boolean.TRUE) {
         log.warn(name.getStart(), name.getEnd(), "The method '" + method.getName() + "' is deprecated");
      }

      // Parse the arguments
      final DataList<? extends Type> typeParameters = method.getTypeParameters();
      final int typeParameterCount = typeParameters.size();
      // One null slot per type parameter; slots still null after argument compilation are filled
      // by replaceReturnType. A non-generic method gets the immutable empty list, which nothing
      // writes to.
      final List<TypeArgument> typeArguments = typeParameterCount == 0 ? Collections.<TypeArgument>emptyList() : new ArrayList<TypeArgument>(Collections.<TypeArgument>nCopies(typeParameterCount, null));
      final List<Expression> compiledArguments = compileArguments(namespace, scope, log, name, method.getParameters(), typeParameters, typeArguments, arguments);
      if (compiledArguments == null) {
         // The error has been reported already
         return null;
      }

      final List<Type> typeArgumentTypes;
      if (typeParameterCount == 0) {
         // The method is not generic, no extra work required
         typeArgumentTypes = null;
      }
      else {
         // The method is generic, we know the type arguments, now check the return type
         if (returnType instanceof ReplaceableType) {
            // Null slots are filled from the expected type and the return type is rebuilt with
            // them; for example, a return type List<T> checked against an expected List<String>
            // gives List<String> when extraction maps T to String.
            returnType = replaceReturnType((ReplaceableType)returnType, typeParameters, typeArguments, expectedInfo);
         }

         // Get the arguments as types
         typeArgumentTypes = new ArrayList<Type>(typeParameterCount);
         // Converts each type argument to its plain Type, in type-parameter order, which is the
         // form InvokeMethod takes.
         for (final TypeArgument argument : typeArguments) {
            typeArgumentTypes.add(argument.getType());
         }
      }
      // Nullability comes from the method declaration, not from the resolved type arguments.
      typeInfo = new TypeArgument(returnType, method.isReturnNullable());
      // The call is made by name on the target, with type arguments and compiled arguments kept in
      // declaration order.
      return new InvokeMethod(target, method.getName(), typeArgumentTypes, compiledArguments);
   }

   /**
    * Replace the return type which is a @ReplaceableType instance with a real type by extracting the type arguments
    * from the expected return type and the return type of the instance method itself. A new return type based on the
    * extracted types will be created from the replaceable return type and returned.
    *
    * @param returnType the replaceable return type
    * @param typeParameters the list of type parameters defined for the method
    * @param typeArguments the list of type arguments
    * @param expectedInfo the expected return type that will be used to extract concrete type arguments
    *
    * @return the constructed type
    */
   @NotNull
   protected static Type replaceReturnType(@NotNull final ReplaceableType returnType,
                                           @NotNull final List<? extends Type> typeParameters,
                                           @NotNull final List<TypeArgument> typeArguments,
                                           @NotNull final TypeArgument expectedInfo) {
      // Looked up below by each type parameter; a parameter with no entry in this map falls back
      // to its constraint.
      final Map<Type, TypeArgument> argumentMap = TypeUtils.extractTypeArguments(returnType, expectedInfo.getType());

      // Replace the null type arguments with the extracted value
      final int typeParameterCount = typeParameters.size();
      for (int i = 0; i < typeParameterCount; i++) {
         // Slots already set before this call are kept and only null ones are resolved, so earlier
         // bindings take priority over the expected type.
         if (typeArguments.get(i) == null) {
            // Every entry of typeParameters must be a TypeParameter, otherwise this cast throws.
            final TypeParameter typeParameter = (TypeParameter)typeParameters.get(i);
            final TypeArgument mapped = argumentMap.get(typeParameter);
            if (mapped != null) {
               typeArguments.set(i, mapped);
            }
            else {
               // With nothing extracted, the parameter's constraint is used; for example, a
               // parameter constrained to Number becomes Number instead of staying empty.
               typeArguments.set(i, new TypeArgument(typeParameter.getConstraint()));
            }
         }
      }

      // Create a new return type based on the return type and the type arguments, then use the new type instead
      return returnType.replace(typeParameters, typeArguments);
   }

   /**
    * Compiles the string members contains and containsIgnoreCase into dedicated expressions
    * instead of a general method call. It returns false only when the string type has no member
    * with that name, after recording the name as unresolved. Otherwise it returns true, and the
    * state holds the expression, or null if an error was logged.
    */
   protected boolean handleStringMethod(@NotNull final Namespace namespace,
                                        @NotNull final Scope scope,
                                        @NotNull final CompilationLog log,
                                        @NotNull final NameNode.State state,
                                        @NotNull final Symbol name,
                                        final int index,
                                        @NotNull final Expression target,
                                        @NotNull final TypeArgument info) {
      final Type type = info.getType();
      // Only string-typed receivers are expected here; with assertions enabled, any other type
      // fails immediately.
      assert StandardType.STRING == type : "The input should be a string";

      // Cleared first so that every early return below leaves no stale expression in the state.
      state.setExpression(null);
      final List argumentList = (List)arguments.value;

      final String methodName = (String)name.value;
      final Method method = type.getMethod(methodName);
      // No error is logged here; the name is recorded against index in the state, and false tells
      // the caller the member was not found.
      if (method == null) {
         // Add the unresolved variable
         state.addUnresolved(index, name);
         return false;
      }

      final DataList<? extends Parameter> parameters = method.getParameters();
      // A count mismatch is logged and treated as handled (true) with a null expression, so the
      // name is not also recorded as unresolved.
      if (checkArguments(name, parameters.size(), argumentList, log)) {
         return true;
      }

      if ("contains".equals(methodName)) {
         // The argument is checked against the declared first parameter, and that parameter's name
         // labels any type-mismatch message.
         final Expression stringArgument = compileArgument(0, parameters, argumentList, namespace, scope, log);
         if (stringArgument == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new StringContains(target, stringArgument));
         return true;
      }
      else if ("containsIgnoreCase".equals(methodName)) {
         final Expression stringArgument = compileArgument(0, parameters, argumentList, namespace, scope, log);
         if (stringArgument == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new StringContainsIgnoreCase(target, stringArgument));
         return true;
      }
      // Reached only if the string type declares a method that neither branch handles, so the
      // declared methods and these branches must stay in step.
      throw new IllegalStateException("Unknown string method: " + methodName);
   }

   /**
    * Compiles list members into dedicated expressions and follows the same return convention as
    * handleStringMethod: false only for an unknown name; otherwise true with either the expression
    * or null after an error.
    */
   protected boolean handleListMethod(@NotNull final Namespace namespace,
                                      @NotNull final Scope scope,
                                      @NotNull final CompilationLog log,
                                      @NotNull final NameNode.State state,
                                      @NotNull final Symbol name,
                                      final int index,
                                      @NotNull final Expression target,
                                      @NotNull final TypeArgument info) {
      final Type type = info.getType();
      assert StandardType.LIST.isAssignableFrom(type) : "The input should be a list";
      // For a tuple receiver the super type is used, so that getTypeArguments().get(0) in the map
      // branch reads an element type from a list-shaped type.
      final Type listType = type instanceof TupleType ? type.getSuperType() : type;
      assert listType != null : "The list type should not be null";

      state.setExpression(null);
      final List argumentList = (List)arguments.value;

      final String methodName = (String)name.value;
      final Method method = type.getMethod(methodName);
      if (method == null) {
         // Add the unresolved variable
         state.addUnresolved(index, name);
         return false;
      }

      // Check the number of arguments
      final DataList<? extends Parameter> parameters = method.getParameters();
      if (checkArguments(name, parameters.size(), argumentList, log)) {
         return true;
      }

      if ("add".equals(methodName)) {
         // parameters.get(0) and argumentList.get(0) are safe because checkArguments has already
         // matched the argument and parameter counts; the same holds in every branch below.
         final Parameter firstParameter = parameters.get(0);
         // The literal "0" labels this argument in mismatch messages.
         final Expression item = compileArgument(argumentList.get(0), "0", new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable()), namespace, scope, log);
         if (item == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new CollectionAdd(target, item));
         return true;
      }
      else if ("addAll".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final Expression list = compileArgument(argumentList.get(0), "0", new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable()), namespace, scope, log);
         if (list == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new CollectionAddAll(target, list));
         return true;
      }
      else if ("map".equals(methodName)) {
         // Compiled here instead of through compileArgument because the closure node's own
         // inferred type is needed afterwards to build the result type.
         final Object firstArgument = argumentList.get(0);
         if (!(firstArgument instanceof ExpressionNode)) {
            return true;
         }

         // Check the type of the closure
         final TypeArgument parameterInfo = new TypeArgument(StandardType.FUNCTION.construct(
                                                                   new TypeArgument(new TupleType(listType.getTypeArguments().get(0), new TypeArgument(StandardType.INTEGER))),
                                                                   new TypeArgument(StandardType.OBJECT)));
         final ExpressionNode node = (ExpressionNode)firstArgument;
         // The expected type is a function taking one tuple of (element type, Integer) and
         // returning Object; for a List<String>, for example, the closure receives (String,
         // Integer).
         final Expression closure = node.compileForAssignment(namespace, scope, log, node, parameterInfo);
         if (closure == null) {
            return true;
         }

         final TypeArgument closureInfo = node.getTypeInfo();
         // compileForAssignment can succeed with a type that still does not fit, so assignability
         // is checked explicitly.
         if (!isAssignableTo(closureInfo, parameterInfo)) {
            // The closure does not match the function
            log.error(node.getStart(), node.getEnd(), "Type mismatch on argument 0, expecting '" + parameterInfo + "', found '" + closureInfo + "'");
            return true;
         }

         // Type argument 1 of the function type is its return type, so a closure returning String
         // makes the result List<String>; ListMap is given that same type.
         final Type resultType = StandardType.LIST.construct(closureInfo.getType().getTypeArguments().get(1));
         typeInfo = new TypeArgument(resultType);
         state.setExpression(new ListMap(target, closure, resultType));
         return true;
      }
      else if ("reduce".equals(methodName)) {
         final Object firstArgument = argumentList.get(0);
         // The initial value accepts any object, including null, and its compiled type then fixes
         // the accumulator type.
         final Expression initial = compileArgument(firstArgument, "0", new TypeArgument(StandardType.OBJECT, true), namespace, scope, log);
         if (initial == null) {
            return true;
         }

         // Check the type of the closure
         final TypeArgument initialInfo = ((ExpressionNode)firstArgument).getTypeInfo();
         // The second parameter's declared function type is specialised with the initial value's
         // type; the single-element list binds only the first type parameter of reduce. For
         // example, an Integer initial value requires a closure typed with Integer in that
         // position.
         final Type closureType = ((ReplaceableType)parameters.get(1).getValueType()).replace(method.getTypeParameters(), Collections.singletonList(initialInfo));
         final Expression closure = compileArgument(argumentList.get(1), "1", new TypeArgument(closureType), namespace, scope, log);
         if (closure == null) {
            return true;
         }

         // The result takes the initial value's type and nullability, not the declared return
         // type.
         typeInfo = initialInfo;
         state.setExpression(new ListReduce(target, initial, closure));
         return true;
      }
      else if ("filter".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final TypeArgument parameterInfo = new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable());
         final Expression closure = compileArgument(argumentList.get(0), "0", parameterInfo, namespace, scope, log);
         if (closure == null) {
            return true;
         }

         // Filtering keeps the receiver's exact type information, whether it is a tuple or a list.
         typeInfo = info;
         state.setExpression(new ListFilter(target, closure));
         return true;
      }
      else if ("find".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final TypeArgument parameterInfo = new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable());
         final Expression closure = compileArgument(argumentList.get(0), "0", parameterInfo, namespace, scope, log);
         if (closure == null) {
            return true;
         }

         // The declared return type is used but always marked nullable, whatever the declaration
         // says.
         typeInfo = new TypeArgument(method.getReturnType(), true);
         state.setExpression(new ListFind(target, closure));
         return true;
      }
      else if ("anySatisfy".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final TypeArgument parameterInfo = new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable());
         final Expression closure = compileArgument(argumentList.get(0), "0", parameterInfo, namespace, scope, log);
         if (closure == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new ListAnySatisfy(target, closure));
         return true;
      }
      else if ("allSatisfy".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final TypeArgument parameterInfo = new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable());
         final Expression closure = compileArgument(argumentList.get(0), "0", parameterInfo, namespace, scope, log);
         if (closure == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new ListAllSatisfy(target, closure));
         return true;
      }
      else if ("forEach".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final TypeArgument parameterInfo = new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable());
         final Expression closure = compileArgument(argumentList.get(0), "0", parameterInfo, namespace, scope, log);
         if (closure == null) {
            return true;
         }

         // forEach yields no value.
         typeInfo = VOID;
         state.setExpression(new CollectionForEach(target, closure));
         return true;
      }
      else if ("subList".equals(methodName)) {
         // Both bounds must be integers; the from-index is compiled first, and a failure there
         // skips the to-index.
         final Expression fromIndex = compileArgument(argumentList.get(0), "0", INTEGER, namespace, scope, log);
         if (fromIndex == null) {
            return true;
         }

         final Expression toIndex = compileArgument(argumentList.get(1), "1", INTEGER, namespace, scope, log);
         if (toIndex == null) {
            return true;
         }

         // The sub-list keeps the receiver's type information.
         typeInfo = info;
         state.setExpression(new ListSubList(target, fromIndex, toIndex));
         return true;
      }
      // As with strings, a declared list method that has no branch here ends in this exception.
      throw new IllegalStateException("Unknown list method: " + methodName);
   }

   /**
    * Set counterpart of handleListMethod: add, addAll and forEach reuse the same collection
    * expressions as lists, asList converts the set, and the return convention is the same.
    */
   protected boolean handleSetMethod(@NotNull final Namespace namespace,
                                     @NotNull final Scope scope,
                                     @NotNull final CompilationLog log,
                                     @NotNull final NameNode.State state,
                                     @NotNull final Symbol name,
                                     final int index,
                                     @NotNull final Expression target,
                                     @NotNull final TypeArgument info) {
      final Type type = info.getType();
      assert StandardType.SET.isAssignableFrom(type) : "The input should be a set";

      state.setExpression(null);
      final List argumentList = (List)arguments.value;

      final String methodName = (String)name.value;
      final Method method = type.getMethod(methodName);
      if (method == null) {
         // Add the unresolved variable
         state.addUnresolved(index, name);
         return false;
      }

      // Check the number of arguments
      final DataList<? extends Parameter> parameters = method.getParameters();
      if (checkArguments(name, parameters.size(), argumentList, log)) {
         return true;
      }

      if ("add".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final Expression item = compileArgument(argumentList.get(0), "0", new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable()), namespace, scope, log);
         if (item == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new CollectionAdd(target, item));
         return true;
      }
      else if ("addAll".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final Expression list = compileArgument(argumentList.get(0), "0", new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable()), namespace, scope, log);
         if (list == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new CollectionAddAll(target, list));
         return true;
      }
      else if ("forEach".equals(methodName)) {
         final Parameter firstParameter = parameters.get(0);
         final TypeArgument parameterInfo = new TypeArgument(firstParameter.getValueType(), firstParameter.isNullable());
         final Expression closure = compileArgument(argumentList.get(0), "0", parameterInfo, namespace, scope, log);
         if (closure == null) {
            return true;
         }

         typeInfo = VOID;
         state.setExpression(new CollectionForEach(target, closure));
         return true;
      }
      else if ("asList".equals(methodName)) {
         // asList has no arguments to compile; its declared return type is both the expression's
         // type and the list type passed to SetAsList.
         final Type returnType = method.getReturnType();
         typeInfo = new TypeArgument(returnType);
         state.setExpression(new SetAsList(target, returnType));
         return true;
      }
      // Any declared set method without a branch above ends in this exception.
      throw new IllegalStateException("Unknown set method: " + methodName);
   }

   /**
    * Map members: only clone gets a dedicated expression, and every other declared method goes
    * through the general handleMethod path, which also resolves generic return types against
    * expectedInfo.
    */
   protected boolean handleMapMethod(@NotNull final Namespace namespace,
                                     @NotNull final Scope scope,
                                     @NotNull final CompilationLog log,
                                     @NotNull final NameNode.State state,
                                     @NotNull final Symbol name,
                                     final int index,
                                     @NotNull final Expression target,
                                     @NotNull final TypeArgument info,
                                     @NotNull final TypeArgument expectedInfo) {
      final Type type = info.getType();
      assert StandardType.MAP.isAssignableFrom(type) : "The input should be a map";

      state.setExpression(null);
      final List argumentList = (List)arguments.value;

      final String methodName = (String)name.value;
      final Method method = type.getMethod(methodName);
      if (method == null) {
         // Add the unresolved variable
         state.addUnresolved(index, name);
         return false;
      }

      final DataList<? extends Parameter> parameters = method.getParameters();
      if (checkArguments(name, parameters.size(), argumentList, log)) {
         return true;
      }

      if ("clone".equals(methodName)) {
         // A clone has exactly the receiver's type.
         typeInfo = new TypeArgument(type);
         state.setExpression(new MapClone(target));
         return true;
      }

      // handleMethod returns null after logging, so a failed call still reports true and leaves a
      // null expression.
      state.setExpression(handleMethod(namespace, scope, log, name, target, method, expectedInfo));
      return true;
   }

   /**
    * Handles the type-descriptor members isAssignableFrom, isInstance and newInstance. Unlike the
    * other handlers, a declared method without a branch returns false without recording an
    * unresolved name and without throwing.
    */
   protected boolean handleTypeMethod(@NotNull final Namespace namespace,
                                      @NotNull final Scope scope,
                                      @NotNull final CompilationLog log,
                                      @NotNull final NameNode.State state,
                                      @NotNull final Symbol name,
                                      final int index,
                                      @NotNull final Expression target,
                                      @NotNull final Symbol targetSymbol,
                                      @NotNull final TypeArgument info,
                                      @NotNull final TypeArgument expectedInfo) {
      final Type type = info.getType();
      assert StandardType.TYPE_DESCRIPTOR.isAssignableFrom(type) : "The input should be a type";

      state.setExpression(null);
      final List argumentList = (List)arguments.value;

      final String methodName = (String)name.value;
      final Method method = type.getMethod(methodName);
      if (method == null) {
         // Add the unresolved variable
         state.addUnresolved(index, name);
         return false;
      }

      final DataList<? extends Parameter> parameters = method.getParameters();
      if (checkArguments(name, parameters.size(), argumentList, log)) {
         return true;
      }

      if ("isAssignableFrom".equals(methodName)) {
         final Expression subType = compileArgument(0, parameters, argumentList, namespace, scope, log);
         if (subType == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new TypeIsAssignableFrom(target, subType));
         return true;
      }
      else if ("isInstance".equals(methodName)) {
         final Expression object = compileArgument(0, parameters, argumentList, namespace, scope, log);
         if (object == null) {
            return true;
         }

         typeInfo = BOOLEAN;
         state.setExpression(new TypeIsInstance(target, object));
         return true;
      }
      else if ("newInstance".equals(methodName)) {
         // newInstance is only allowed on a metatype, and this error is placed on the receiver's
         // symbol instead of the method name.
         if (type.getType() != StandardType.METATYPE) {
            log.error(targetSymbol, "Type mismatch, expecting '" + StandardType.METATYPE + "', found '" + type + '\'');
            return true;
         }
         // The metatype carries the type it describes under the "instanceType" property, which the
         // assertion below requires to be set.
         Type instanceType = (Type)type.get("instanceType");
         assert instanceType != null : "The value of instance type is null for " + type;
         if (instanceType.isGeneric()) {
            // A generic instance type is combined with type arguments built from its own type
            // parameters, so the new instance gets a constructed type.
            instanceType = new ConstructedType(instanceType, buildTypeArguments(instanceType.getTypeParameters()));
         }

         // The instance type must fit the type the surrounding code expects; if it does not, an
         // error is logged on the method name.
         if (expectedInfo.getType().isAssignableFrom(instanceType)) {
            typeInfo = new TypeArgument(instanceType);
            state.setExpression(new TypeNewInstance(target));
            return true;
         }

         log.error(name, "Type mismatch, expecting '" + expectedInfo + "', found '" + instanceType + '\'');
         return true;
      }
      // Reached for declared type methods other than the three handled above.
      return false;
   }

   /**
    * Entry point for a named, typed function: it warns if the function is deprecated, wraps it in
    * a Constant as the call target, and passes the function's own type parameters so that generic
    * calls receive type arguments.
    */
   @Nullable
   protected Expression buildInvokeFunction(@NotNull final Namespace namespace,
                                            @NotNull final Scope scope,
                                            @NotNull final CompilationLog log,
                                            @NotNull final Symbol name,
                                            @NotNull final String functionName,
                                            @NotNull final TypedFunction function,
                                            @NotNull final TypeArgument expectedInfo) {
      if (function.isDeprecated()) {
         log.warn(name, "The function '" + functionName + "' is deprecated");
      }
      return buildInvokeFunction(namespace, scope, log, name, new Constant(function), function.getType(), expectedInfo, function.getTypeParameters());
   }

   /**
    * Entry point for a function value given as an expression; no type parameters are supplied, so
    * the call is compiled as non-generic.
    */
   @Nullable
   protected Expression buildInvokeFunction(@NotNull final Namespace namespace,
                                            @NotNull final Scope scope,
                                            @NotNull final CompilationLog log,
                                            @NotNull final Symbol name,
                                            @NotNull final Expression function,
                                            @NotNull final Type type,
                                            @NotNull final TypeArgument expectedInfo) {
      return buildInvokeFunction(namespace, scope, log, name, function, type, expectedInfo, Collections.<LocalTypeParameter>emptyList());
   }

   /**
    * type must be a function type with two type arguments: index 0 is a tuple of parameter types
    * and index 1 is the return type information. Arguments are compiled against the tuple entries,
    * the return type is resolved for generic functions, and an InvokeFunction is built.
    */
   @Nullable
   private Expression buildInvokeFunction(@NotNull final Namespace namespace,
                                          @NotNull final Scope scope,
                                          @NotNull final CompilationLog log,
                                          @NotNull final Symbol name,
                                          @NotNull final Expression function,
                                          @NotNull final Type type,
                                          @NotNull final TypeArgument expectedInfo,
                                          @NotNull final List<LocalTypeParameter> typeParameters) {
      // Check the return type of the function
      final List<TypeArgument> typeArguments = type.getTypeArguments();
      final TypeArgument returnInfo = typeArguments.get(1);
      Type returnType = returnInfo.getType();
      if (returnType == StandardType.UNKNOWN) {
         final Object nameValue = name.value;
         // When the name symbol holds a String it is quoted in the message; otherwise a message
         // without a name is used.
         log.error(name, nameValue instanceof String ? "The return type for the function '" + nameValue + "' is unknown" : "The return type for the function is unknown");
         return null;
      }

      // Parse the arguments
      final int typeParameterCount = typeParameters.size();
      // Same null-slot list as in handleMethod, one entry per type parameter.
      final List<TypeArgument> functionTypeArguments = typeParameterCount == 0 ? Collections.<TypeArgument>emptyList() : new ArrayList<TypeArgument>(Collections.<TypeArgument>nCopies(typeParameterCount, null));
      final List<TypeArgument> parameterTypes = typeArguments.get(0).getType().getTypeArguments();
      final int count = parameterTypes.size();
      final List<Parameter> parameterList = new ArrayList<Parameter>(count);
      for (int i = 0; i < count; i++) {
         // Each tuple entry is wrapped as a Parameter at its position, so the shared
         // compileArguments path can check a function's arguments the same way as a method's.
         parameterList.add(new ParameterWrapper(i, parameterTypes.get(i)));
      }

      // Parse each argument
      List<Expression> compiledArguments = compileArguments(namespace, scope, log, name, parameterList, typeParameters, functionTypeArguments, arguments);
      if (compiledArguments == null) {
         // The error has been reported already
         return null;
      }

      // Set the type info of the expression based on whether the method is generic or not
      if (typeParameterCount == 0) {
         // The method is not generic
         typeInfo = returnInfo;
      }
      else {
         // The method is generic
         if (returnType instanceof ReplaceableType) {
            returnType = replaceReturnType((ReplaceableType)returnType, typeParameters, functionTypeArguments, expectedInfo);
            // The resolved type keeps the nullability declared on the function's return.
            typeInfo = new TypeArgument(returnType, returnInfo.isNullable());
         }
         else {
            typeInfo = returnInfo;
         }

         // Set the type arguments and real arguments
         final List<Expression> allArguments = new ArrayList<Expression>(typeParameterCount);
         // Type arguments go first as Constants holding types, followed by the real arguments; for
         // example, a generic function with one parameter T called with x becomes
         // InvokeFunction(function, [Constant(resolved T), x]).
         for (final TypeArgument argument : functionTypeArguments) {
            allArguments.add(new Constant(argument.getType()));
         }
         allArguments.addAll(compiledArguments);
         compiledArguments = allArguments;
      }

      // Assign the right call
      return new InvokeFunction(function, compiledArguments);
   }

   /**
    * Returns true when the count is wrong, after logging, so callers can stop with one check. A
    * null list counts as zero; for example, expecting 2 with a one-element list logs "Expecting 2
    * argument(s) but found 1".
    */
   private static boolean checkArguments(@NotNull final Symbol name, final int expected, @Nullable final List argumentList, @NotNull final CompilationLog log) {
      final int argumentCount = argumentList == null ? 0 : argumentList.size();
      if (argumentCount != expected) {
         log.error(name.getStart(), name.getEnd(), "Expecting " + expected + " argument(s) but found " + argumentCount);
         return true;
      }
      return false;
   }

   /**
    * Reads the parameter at the same position and uses its declared name to label mismatch
    * messages.
    */
   @Nullable
   private static Expression compileArgument(final int index,
                                             @NotNull final DataList<? extends Parameter> parameters,
                                             @NotNull final List argumentList,
                                             @NotNull final Namespace namespace,
                                             @NotNull final Scope scope,
                                             @NotNull final CompilationLog log) {
      final Parameter parameter = parameters.get(index);
      return compileArgument(argumentList.get(index), parameter.getName(), new TypeArgument(parameter.getValueType(), parameter.isNullable()), namespace, scope, log);
   }

   @Nullable
   private static Expression compileArgument(@NotNull final Object argument,
                                             @NotNull final String index,
                                             @NotNull final TypeArgument parameterInfo,
                                             @NotNull final Namespace namespace,
                                             @NotNull final Scope scope,
                                             @NotNull final CompilationLog log) {
      // A non-node argument yields null without any message being logged.
      if (!(argument instanceof ExpressionNode)) {
         return null;
      }

      final ExpressionNode node = (ExpressionNode)argument;
      // The parameter's type and nullability are passed as the expected type for compiling the
      // argument.
      final Expression expression = node.compileForAssignment(namespace, scope, log, node, parameterInfo);
      if (expression == null) {
         return null;
      }

      final TypeArgument info = node.getTypeInfo();
      // An expression can compile yet still have a type that does not fit the parameter, so
      // assignability is checked afterwards.
      if (!isAssignableTo(info, parameterInfo)) {
         // The message names the argument label and both types, for example "Type mismatch on
         // argument 0, expecting 'Boolean', found 'String'".
         log.error(node.getStart(), node.getEnd(), "Type mismatch on argument " + index + ", expecting '" + parameterInfo + "', found '" + info + "'");
         return null;
      }
      return expression;
   }
}
