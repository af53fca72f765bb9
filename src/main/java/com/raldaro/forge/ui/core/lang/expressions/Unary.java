/*
 * Base for expressions with exactly one operand, kept in a field that each subclass evaluates
 * itself.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import org.jetbrains.annotations.NotNull;

public abstract class Unary implements Expression {
  protected final Expression expression;

  protected Unary(@NotNull Expression expression) {
    this.expression = expression;
  }
}
