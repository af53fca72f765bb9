/*
 * Parser symbol holding one name and expression pair of an object literal, both kept as raw
 * symbols and read back through the getters.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A Key-Value pair, used to create object literals.
 *
 */
class KeyValue extends Symbol {
  private final Symbol name;
  private final Symbol expr;

  public KeyValue(@NotNull final Symbol name, @NotNull final Symbol expr) {
    this.name = name;
    this.expr = expr;
  }

  @NotNull
  public Symbol getName() {
    return name;
  }

  @NotNull
  public Symbol getExpr() {
    return expr;
  }
}
