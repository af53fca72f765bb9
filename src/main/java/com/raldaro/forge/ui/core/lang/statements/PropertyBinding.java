/*
 * A writable that computes a property value from a given object; the eval statements use it to
 * refresh properties.
 */
package com.raldaro.forge.ui.core.lang.statements;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Writable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PropertyBinding extends Writable {
  @Nullable
  Object getValue(@NotNull Object writable) throws InvocationException;
}
