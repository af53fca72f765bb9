/*
 * Compiles a member read such as owner.name by first compiling the owner and then choosing a
 * strategy from the owner's resulting type. Strings, lists and sets only expose the built-in
 * members handled by the base class helpers, and an unsupported name on them is logged here. Any
 * other type is searched for a declared property, which is rejected if it is missing, protected or
 * write-only. Otherwise compileFieldAccess builds the read and sets this node's type info.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field access expression, e.g. {@code this.title}.
 *
 */
class FieldAccessNode extends ExpressionNode {
  /**
   * The expression owner.
   */
  private final ExpressionNode expression;
  /**
   * The field name symbol.
   */
  private final Symbol name;
  /**
   * Whether the result should be localized.
   */
  private final boolean localized;

  public FieldAccessNode(
          @NotNull final Symbol expression,
          @NotNull final Symbol name,
          final boolean localized) {
    this.localized = localized;
    // The parser passes a plain Symbol, so an owner that is not an ExpressionNode fails here with
    // a ClassCastException.
    this.expression = (ExpressionNode) expression;
    this.name = name;
  }

  @NotNull
  public ExpressionNode getExpression() {
    return expression;
  }

  @NotNull
  public Symbol getName() {
    return name;
  }

  @Override
  @Nullable
  public Expression compile(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log) {
    // A null owner stops compilation at once; the owner's own compile has already logged why.
    final Expression target = expression.compile(namespace, scope, log);
    if (target == null) {
      return null;
    }
    // Read only after the owner's compile, because nodes such as this one set their type info
    // while compiling.
    final TypeArgument info = expression.getTypeInfo();
    final String propertyName = (String) name.value;
    final Type type = info.getType();
    // String is matched by identity, while lists and sets below use assignability, so subtypes
    // also get size and empty; e.g. items.size on a list becomes CollectionSize typed INTEGER.
    if (type == StandardType.STRING) {
      final Expression result = compileStringProperty(propertyName, target);
      if (result == null) {
        log.error(name, "Property '" + propertyName + "' not found in type '" + type.getResolvablePath() + '\'');
      }
      return result;
    }
    if (StandardType.LIST.isAssignableFrom(type)) {
      final Expression result = compileListProperty(propertyName, target);
      if (result == null) {
        log.error(name, "Property '" + propertyName + "' not found in type '" + type.getResolvablePath() + '\'');
      }
      return result;
    }
    if (StandardType.SET.isAssignableFrom(type)) {
      final Expression result = compileSetProperty(propertyName, target);
      if (result == null) {
        log.error(name, "Property '" + propertyName + "' not found in type '" + type.getResolvablePath() + '\'');
      }
      return result;
    }
    // Reached only by types that are not strings, lists or sets.
    final Property property = type.getProperty(propertyName);
    if (property == null) {
      log.error(name.getStart(), name.getEnd(), "Property '" + propertyName + "' not found in type '" + type.getResolvablePath() + "'");
      return null;
    }
    // The access flag is compared by identity against the StandardType markers, and any other
    // value lets the read through.
    final Object access = property.get("access");
    if (access == StandardType.PROTECTED) {
      log.error(name.getStart(), name.getEnd(), "Property '" + propertyName + "' in type '" + type.getResolvablePath() + "' is protected");
      return null;
    }
    if (access == StandardType.WRITE_ONLY) {
      log.error(name, "Property '" + propertyName + "' in type '" + type.getResolvablePath() + "' is write-only");
      return null;
    }
    // This can still fail with a logged error when the property's value type is unknown.
    return compileFieldAccess(name, target, property, localized, log);
  }
}
