package com.raldaro.forge.ui.core.dragdrop;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by objects that can be the source of a drag operation.
 *
 */
public interface DragSource {
  /**
   * This is the object handed to the drop target when the drag ends in a drop.
   */
  @NotNull
  Object getDragData();
  /**
   * This receives the operation that ended the drag, NONE when nothing was done.
   */
  void handleDragEnd(@NotNull DropOperation dropOperation);
}
