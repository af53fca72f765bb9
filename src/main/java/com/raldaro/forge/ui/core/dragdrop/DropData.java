/*
 * Describes one drop: the dropped object, the requested operation, and whether it came from the
 * same source.
 */
package com.raldaro.forge.ui.core.dragdrop;

import org.jetbrains.annotations.NotNull;

public interface DropData {
  @NotNull
  Object getObject();

  @NotNull
  DropOperation getOperation();

  boolean isSameSource();
}
