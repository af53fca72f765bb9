package com.raldaro.forge.ui.views.atomic.iterator;

import com.raldaro.forge.ui.core.data.KeyedObject;

import org.jetbrains.annotations.NotNull;

public enum LayoutMode {
  VERTICAL,
  FLOWED;

  @NotNull
  public static LayoutMode valueOf(@NotNull KeyedObject item) {
    // Looks up the constant named by the item's "value" entry; an unknown name throws
    // IllegalArgumentException.
    return valueOf((String)item.get("value"));
  }
}
