package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.lang.expressions.CollectionEmpty;
import com.raldaro.forge.ui.core.lang.expressions.CollectionSize;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.D2F;
import com.raldaro.forge.ui.core.lang.expressions.D2I;
import com.raldaro.forge.ui.core.lang.expressions.D2L;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.expressions.F2D;
import com.raldaro.forge.ui.core.lang.expressions.F2I;
import com.raldaro.forge.ui.core.lang.expressions.F2L;
import com.raldaro.forge.ui.core.lang.expressions.GetProp;
import com.raldaro.forge.ui.core.lang.expressions.I2D;
import com.raldaro.forge.ui.core.lang.expressions.I2F;
import com.raldaro.forge.ui.core.lang.expressions.I2L;
import com.raldaro.forge.ui.core.lang.expressions.L2D;
import com.raldaro.forge.ui.core.lang.expressions.L2F;
import com.raldaro.forge.ui.core.lang.expressions.L2I;
import com.raldaro.forge.ui.core.lang.expressions.ReplaceTypeParameters;
import com.raldaro.forge.ui.core.lang.expressions.StringLength;
import com.raldaro.forge.ui.core.util.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base abstract node representing expressions.<br>
 * It provides convenient methods for compiling field access, handling strings
 * and collections, and converting between primitive types.
 *
 */
abstract class ExpressionNode extends ASTNode {
  /**
   * Type info of this expression's result.
   */
  protected TypeArgument typeInfo;

  /**
   * Several helpers below assign typeInfo while compiling, so read this only after compile has
   * returned a non-null expression.
   */
  @NotNull
  public TypeArgument getTypeInfo() {
    return typeInfo;
  }

  /**
   * Compiles the expression represented by this node.
   *
   * @param namespace The current namespace (used to retrieve stuff like
   * types and scripts).
   * @param scope The scope this expression is being compiled in.
   * @param log Compilation log
   * @return The expression or null in case of error. In this case, the log has
   * the errors.
   */
  @Nullable
  public abstract Expression compile(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log);

  /**
   * Compiles this expression to be assigned to a property.<br>
   * This generally works just like {@link #compile}, but some expressions may
   * compile to different values, e.g. localized strings may compile to
   * templates.
   *
   * @param namespace The current namespace (used to retrieve stuff like
   * types and scripts).
   * @param scope The scope this expression is being compiled in.
   * @param log Compilation log
   * @param property The symbol of the target the expression will be assigned
   * to.
   * @param typeInfo Type info of the target the expression will be assigned
   * to.
   * @return The expression or null in case of error. In this case, the log has
   * the errors.
   */
  @Nullable
  public Expression compileForAssignment(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log,
          @NotNull final Symbol property,
          @NotNull final TypeArgument typeInfo) {
    // The default ignores the target symbol and its type; overrides such as localized strings use
    // the target type to pick a different expression.
    return compile(namespace, scope, log);
  }

  /**
   * Compiles a string property access. Only {@code String.length} is supported.
   * If the requested property is not supported, null is returned.
   *
   * @param name Property name.
   * @param expression The expression referencing the string.
   * @return The compiled expression or null.
   */
  @Nullable
  protected Expression compileStringProperty(
          @NotNull final String name,
          @NotNull final Expression expression) {
    // typeInfo is set only on a match. An unknown name leaves it unchanged and returns null, and
    // the caller logs the error.
    if ("length".equals(name)) {
      typeInfo = INTEGER;
      return new StringLength(expression);
    }
    return null;
  }

  /**
   * Compiles a list property access. Only {@code List.size} and
   * {@code List.empty} are supported. If the requested property is not
   * supported, null is returned.
   *
   * @param name Property name.
   * @param expression The expression referencing the list.
   * @return The compiled expression or null.
   */
  @Nullable
  protected Expression compileListProperty(
          @NotNull final String name,
          @NotNull final Expression expression) {
    // Lists and sets share the same size and empty expressions. size gives an integer and empty
    // gives a boolean.
    if ("size".equals(name)) {
      typeInfo = INTEGER;
      return new CollectionSize(expression);
    }
    if ("empty".equals(name)) {
      typeInfo = BOOLEAN;
      return new CollectionEmpty(expression);
    }
    return null;
  }

  /**
   * Compiles a set property access. Only {@code Set.size} and
   * {@code Set.empty} are supported. If the requested property is not
   * supported, null is returned.
   *
   * @param name Property name.
   * @param expression The expression referencing the set.
   * @return The compiled expression or null.
   */
  @Nullable
  protected Expression compileSetProperty(
          @NotNull final String name,
          @NotNull final Expression expression) {
    if ("size".equals(name)) {
      typeInfo = INTEGER;
      return new CollectionSize(expression);
    }
    if ("empty".equals(name)) {
      typeInfo = BOOLEAN;
      return new CollectionEmpty(expression);
    }
    return null;
  }

  /**
   * Compiles a field access expression.
   *
   * @param name Field name symbol.
   * @param expression The compiled left-side of this expression.
   * @param property The property being accessed.
   * @param localized Whether the resolved value should be localized.
   * @param log Compilation log.
   * @return The compiled expression or null.
   */
  @Nullable
  protected Expression compileFieldAccess(
          @NotNull final Symbol name,
          @NotNull final Expression expression,
          @NotNull final Property property,
          final boolean localized,
          @NotNull final CompilationLog log) {
    // An unknown type is rejected before typeInfo is touched, so a failed access leaves the
    // previous type info in place.
    final Type valueType = property.getValueType();
    if (valueType == StandardType.UNKNOWN) {
      log.error(
              name.getStart(),
              name.getEnd(),
              "The type of the property '" + property.getName() + "' is unknown");
      return null;
    }
    // Deprecation only warns and compilation continues. A missing attribute, or anything other
    // than Boolean.TRUE, counts as not deprecated.
    if (property.get("deprecated") == Boolean.TRUE) {
      log.warn(name, "The property '" + property.getName() + "' is deprecated");
    }
    // The property counts as nullable only when its "nullable" attribute is Boolean.TRUE;
    // otherwise the result is non-nullable.
    typeInfo = new TypeArgument(valueType, property.get("nullable") == Boolean.TRUE);
    return new GetProp(expression, property.getName(), localized);
  }

  /**
   * Extracts property info for the specified property, checking for unknown
   * types.
   *
   * @param name Symbol for the property, used for reporting errors.
   * @param property The property.
   * @param log The compilation log.
   * @return The property info, or null in case of error. In this case, the log
   * has the errors.
   */
  @Nullable
  protected static TypeArgument extractPropertyInfo(
          @NotNull final Symbol name,
          @NotNull final Property property,
          @NotNull final CompilationLog log) {
    // This runs the same unknown-type check as compileFieldAccess, but it is static and never
    // assigns typeInfo.
    final Type valueType = property.getValueType();
    if (valueType == StandardType.UNKNOWN) {
      log.error(
              name.getStart(),
              name.getEnd(),
              "The type of the property '" + property.getName() + "' is unknown");
      return null;
    }
    return new TypeArgument(valueType, property.get("nullable") == Boolean.TRUE);
  }

  /**
   * Returns an expression that may be used to access the type info map. If
   * the specified type contains type parameters, then it will be built on top
   * of the {@code this} objects type map, replacing the type parameters by
   * their actual type arguments.
   *
   * @param scope The current scope.
   * @param expectedType The expected type.
   * @return An expression that returns the specified type.
   */
  @NotNull
  protected static Expression getTypeExpression(
          @NotNull final Scope scope,
          @NotNull final Type expectedType) {
    // A type without type parameters is fixed at compile time, so it becomes a constant with no
    // run-time lookup.
    if (!containsTypeParameters(expectedType)) {
      return new Constant(expectedType);
    }
    // A type that mentions a type parameter is resolved at run time against the type of this, so
    // the scope must provide this.
    final Pair<VariableInfo, Integer> thisInfo = scope.getThis();
    return new ReplaceTypeParameters(
            thisInfo.getSecond(),
            thisInfo.getFirst().getType(),
            expectedType);
  }

  /**
   * Tells whether the specified type's type arguments contain any
   * {@link TypeParameter}.
   *
   * @param type The type to check.
   * @return True if the specified type, or one of its type arguments, is a type
   * parameter.
   */
  private static boolean containsTypeParameters(@NotNull final Type type) {
    // The check recurses through nested arguments. For example, a list of maps from string to T
    // returns true because of the inner T.
    if (type instanceof TypeParameter) {
      return true;
    }
    for (final TypeArgument argument : type.getTypeArguments()) {
      if (containsTypeParameters(argument.getType())) {
        return true;
      }
    }
    return false;
  }

  /******************************************************************************
   * Static methods for converting between primitive types.
   ******************************************************************************/

  @NotNull
  protected static Expression i2l(@NotNull final Expression e) {
    // Constants are folded at compile time, and anything else is wrapped in a run-time conversion.
    // The constant must hold exactly the boxed source type or the cast fails. For example, a
    // constant 5 becomes 5L.
    return e instanceof Constant
            ? new Constant(((Integer) getValue((Constant) e)).longValue())
            : new I2L(e);
  }

  @NotNull
  protected static Expression i2f(@NotNull final Expression e) {
    return e instanceof Constant
            ? new Constant(((Integer) getValue((Constant) e)).floatValue())
            : new I2F(e);
  }

  @NotNull
  protected static Expression i2d(@NotNull final Expression e) {
    return e instanceof Constant
            ? new Constant(((Integer) getValue((Constant) e)).doubleValue())
            : new I2D(e);
  }

  @NotNull
  protected static Expression l2i(@NotNull final Expression e) {
    // Narrowing keeps the low 32 bits, as in Java. For example, 4294967297L becomes 1.
    return e instanceof Constant
            ? new Constant(((Long) getValue((Constant) e)).intValue())
            : new L2I(e);
  }

  @NotNull
  protected static Expression l2f(@NotNull final Expression e) {
    // Precision can be lost. For example, 16777217L becomes 1.6777216E7.
    return e instanceof Constant
            ? new Constant(((Long) getValue((Constant) e)).floatValue())
            : new L2F(e);
  }

  @NotNull
  protected static Expression l2d(@NotNull final Expression e) {
    return e instanceof Constant
            ? new Constant(((Long) getValue((Constant) e)).doubleValue())
            : new L2D(e);
  }

  @NotNull
  protected static Expression f2i(@NotNull final Expression e) {
    // The value is truncated toward zero and saturates. For example, -2.7f becomes -2, NaN becomes
    // 0, and 1e20f becomes Integer.MAX_VALUE.
    return e instanceof Constant
            ? new Constant(((Float) getValue((Constant) e)).intValue())
            : new F2I(e);
  }

  @NotNull
  protected static Expression f2l(@NotNull final Expression e) {
    return e instanceof Constant
            ? new Constant(((Float) getValue((Constant) e)).longValue())
            : new F2L(e);
  }

  @NotNull
  protected static Expression f2d(@NotNull final Expression e) {
    return e instanceof Constant
            ? new Constant(((Float) getValue((Constant) e)).doubleValue())
            : new F2D(e);
  }

  @NotNull
  protected static Expression d2i(@NotNull final Expression e) {
    // The value saturates rather than wrapping. For example, 1e10 becomes Integer.MAX_VALUE and
    // -3.9 becomes -3.
    return e instanceof Constant
            ? new Constant(((Double) getValue((Constant) e)).intValue())
            : new D2I(e);
  }

  @NotNull
  protected static Expression d2l(@NotNull final Expression e) {
    return e instanceof Constant
            ? new Constant(((Double) getValue((Constant) e)).longValue())
            : new D2L(e);
  }

  @NotNull
  protected static Expression d2f(@NotNull final Expression e) {
    // The value is rounded to the nearest float. For example, 0.1 becomes 0.1f, which differs
    // slightly from the double.
    return e instanceof Constant
            ? new Constant(((Double) getValue((Constant) e)).floatValue())
            : new D2F(e);
  }

  /**
   * Returns the constant's value, which is assumed to be non-null.
   */
  @NotNull
  private static Object getValue(@NotNull final Constant e) {
    // With assertions disabled, a null value passes through and the caller's unboxing throws
    // NullPointerException. Never convert the null literal.
    final Object v = e.getValue();
    assert v != null : "The value should not be null";
    return v;
  }
}
