/*
 * Wraps a literal value in a Constant at construction and derives its type info from the value's
 * Java class, so compile just returns that constant and never logs an error.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.lang.expressions.Constant;
import com.raldaro.forge.ui.core.lang.expressions.Expression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A constant.
 *
 */
class LiteralNode extends ExpressionNode {
  /**
   * A NULL node. Can be reused.
   */
  public static final LiteralNode NULL_NODE = new LiteralNode(null);
  /**
   * A TRUE node. Can be reused.
   */
  public static final LiteralNode TRUE_NODE = new LiteralNode(Boolean.TRUE);
  /**
   * A FALSE node. Can be reused.
   */
  public static final LiteralNode FALSE_NODE = new LiteralNode(Boolean.FALSE);
  /**
   * The constant expression.
   */
  private final Constant constant;

  /**
   * Only null, Boolean, Integer, Long, Float, Double and String are accepted; any other class,
   * such as a Short, throws.
   */
  public LiteralNode(@Nullable final Object literal) {
    if (literal == null) {
      typeInfo = NULL;
    } else if (literal instanceof Boolean) {
      typeInfo = BOOLEAN;
    } else if (literal instanceof Integer) {
      typeInfo = INTEGER;
    } else if (literal instanceof Long) {
      typeInfo = LONG;
    } else if (literal instanceof Float) {
      typeInfo = FLOAT;
    } else if (literal instanceof Double) {
      typeInfo = DOUBLE;
    } else if (literal instanceof String) {
      typeInfo = STRING;
    } else {
      throw new IllegalStateException("Unknown literal type: " + literal.getClass().getName());
    }
    // Built after the type check, so an unsupported value never yields a node.
    constant = new Constant(literal);
  }

  @NotNull
  public Constant getConstant() {
    return constant;
  }

  @Override
  public Expression compile(
          @NotNull final Namespace namespace,
          @NotNull final Scope scope,
          @NotNull final CompilationLog log) {
    // The same Constant instance is returned on every call, and typeInfo is already set before
    // compile runs.
    return constant;
  }
}
