/*
 * Receives events raised by emit statements, by name, with arguments that are already evaluated.
 */
package com.raldaro.forge.ui.core.lang.statements;

import org.jetbrains.annotations.NotNull;

public interface Emitter {
  void emitEvent(@NotNull String event, Object... arguments);
}
