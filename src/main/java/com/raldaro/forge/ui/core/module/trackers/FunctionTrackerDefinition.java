/*
 * Describes a tracker backed by a code function, and derives its result type and value type from
 * that function's type and optional type arguments. Only function and typeArguments are stored
 * properties; resultType and valueType are cached values that extractTypeInfo recomputes whenever
 * either of them changes, in a constructor or in setImpl. isSet, getImpl and setImpl handle
 * "function" and "typeArguments" and pass any other name up the superclass chain.
 */
package com.raldaro.forge.ui.core.module.trackers;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.LocalTypeParameter;
import com.raldaro.forge.ui.core.data.ReplaceableType;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionTrackerDefinition extends CustomizableTrackerDefinition
{
  public static final Type TYPE = NamespaceLoader.getType("FunctionTracker");

  /**
   * Value type used while no function is set: a tracker over a tuple.
   */
  private static final Type DEFAULT_VALUE_TYPE = TrackerDefinition.TRACKER_TYPE.construct(
      new TypeArgument(StandardType.TUPLE));

  private CodeFunction function;
  /**
   * Derived together with valueType; only extractTypeInfo assigns these two, so they always match
   * the current function and typeArguments.
   */
  private Type resultType;
  private Type valueType;
  /**
   * Null means no type arguments were supplied, and then the function's type parameters are left
   * unsubstituted.
   */
  private List<? extends Type> typeArguments;

  public FunctionTrackerDefinition()
  {
    super(TYPE);
    // Function is still null here, so this installs the OBJECT and tuple-tracker fallbacks, and
    // the @NotNull type getters never return null.
    extractTypeInfo();
  }

  public FunctionTrackerDefinition(@NotNull String name, @NotNull CodeFunction function)
  {
    // Passes null type arguments, so a generic function keeps its type parameters unresolved.
    this(name, function, null);
  }

  public FunctionTrackerDefinition(@NotNull String name, @NotNull CodeFunction function, @Nullable List<? extends Type> typeArguments)
  {
    super(TYPE, name);
    this.function = function;
    this.typeArguments = typeArguments;
    // Runs after both fields are assigned, because extractTypeInfo reads both of them.
    extractTypeInfo();
  }

  @SuppressWarnings("UnusedDeclaration")
  @Nullable
  public CodeFunction getFunction()
  {
    return function;
  }

  @SuppressWarnings("UnusedDeclaration")
  @Nullable
  public List<? extends Type> getTypeArguments()
  {
    return typeArguments;
  }

  @Nullable
  public <T> T accept(@NotNull TrackerDefinitionVisitor<T> visitor)
  {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public Type getResultType()
  {
    return resultType;
  }


  @NotNull
  public Type getValueType()
  {
    return valueType;
  }

  public boolean isSet(@NotNull Property property)
  {
    final String propertyName = property.getName();
    // Presence is a null check only, so an empty typeArguments list still counts as set.
    if ("function".equals(propertyName))
      return function != null;
    if ("typeArguments".equals(propertyName))
      return typeArguments != null;
    return super.isSet(property);
  }

  @SuppressWarnings("RefusedBequest")
  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
  {
    if ("function".equals(propertyName))
      return function;
    if ("typeArguments".equals(propertyName))
      return typeArguments;
    return super.getImpl(property, propertyName, locale);
  }

  @SuppressWarnings("RefusedBequest")
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
  {
    if ("function".equals(propertyName))
    {
      function = (CodeFunction) value;
      // Recomputes the cached types at once, so that getResultType and getValueType do not go on
      // describing the previous function.
      extractTypeInfo();
    }
    else if ("typeArguments".equals(propertyName))
    {
      // The list elements are not checked here; an element that is not a Type fails with
      // ClassCastException in the loop in extractTypeInfo, and only once a generic function is
      // set.
      @SuppressWarnings("unchecked")
      final List<Type> tmp = (List<Type>) value;
      typeArguments = tmp;
      extractTypeInfo();
    }
    else
      super.setImpl(property, propertyName, value);
  }

  private void extractTypeInfo()
  {
    if (function == null)
    {
      // No function yet: fall back to generic result and value types.
      resultType = StandardType.OBJECT;
      valueType = DEFAULT_VALUE_TYPE;
    }
    else
    {
      final Type functionType = function.getType();
      // The function type must carry at least two type arguments: index 0 holds the parameters and
      // index 1 holds the return type.
      final List<TypeArgument> functionArguments = functionType.getTypeArguments();
      final Type returnType = functionArguments.get(1).getType();
      final TypeArgument parameters = functionArguments.get(0);
      final List<LocalTypeParameter> typeParameters = function.getTypeParameters();
      // A function with no type parameters, or with no type arguments supplied, gets no
      // substitution.
      if (typeParameters.isEmpty() || typeArguments == null)
      {
        resultType = returnType;
        valueType = TRACKER_TYPE.construct(parameters);
      }
      else
      {
        // Wraps each supplied Type in a TypeArgument, keeping list order, for replace to use
        // alongside typeParameters.
        final List<TypeArgument> resolvedArguments = new ArrayList<TypeArgument>(typeArguments.size());
        for (Type argument : typeArguments)
          resolvedArguments.add(new TypeArgument(argument));
        // Only a ReplaceableType return type gets substitution; any other return type is used as
        // it is.
        resultType = returnType instanceof ReplaceableType ?
                     ((ReplaceableType) returnType).replace(typeParameters, resolvedArguments) :
                     returnType;
        // Unlike the return type, the parameter type is cast with no check, so it must be a
        // ReplaceableType.
        valueType = TRACKER_TYPE.construct(
            new TypeArgument(((ReplaceableType) parameters.getType()).replace(
                typeParameters, resolvedArguments)));
      }
    }
  }
}
