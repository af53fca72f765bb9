package com.raldaro.forge.ui.core.dragdrop;

import org.jetbrains.annotations.NotNull;

/**
 * DropTarget is implemented by objects that can accept drops from a DragSource.
 *
 */
public interface DropTarget {

  /**
   * Invoked when a drop operation is performed on this drop target.
   *
   * @param dropData data about this drop
   */
  void handleDrop(@NotNull DropData dropData);
}
