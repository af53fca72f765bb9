package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.ui.core.lang.statements.PropertyBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that contains a registered expression.
 *
 */
public interface ExpressionContainer {
   /** May be null. */
   @Nullable PropertyBinding getRegisteredExpression(@NotNull String name);
}
