package com.raldaro.forge.ui.views.atomic;

import org.jetbrains.annotations.Nullable;

/**
 * Returns first selectable item.
 */
public interface SelectableItemProvider {
  /**
   * May return null, so callers must handle that case.
   */
  @Nullable
  Object getFirstSelectableItem();
}
