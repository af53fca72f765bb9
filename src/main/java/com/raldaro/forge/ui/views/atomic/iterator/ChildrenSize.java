/*
 * Enumerates fixed or variable child sizing and maps a keyed object's "value" string to the
 * constant of that name.
 */
package com.raldaro.forge.ui.views.atomic.iterator;

import com.raldaro.forge.ui.core.data.KeyedObject;

import org.jetbrains.annotations.NotNull;

public enum ChildrenSize {
  FIXED,
  VARIABLE;

  @NotNull
  public static ChildrenSize valueOf(@NotNull KeyedObject item) {
    return valueOf((String)item.get("value"));
  }
}
