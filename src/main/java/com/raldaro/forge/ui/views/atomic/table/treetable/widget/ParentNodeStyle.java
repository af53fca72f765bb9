/*
 * The two parent-node styles, each linked to a Structure of the registered TYPE. valueOf reads the
 * structure's "value" string as a constant name, and getDataObject fetches TYPE's member named
 * after the constant once and then keeps it.
 */
package com.raldaro.forge.ui.views.atomic.table.treetable.widget;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;

import org.jetbrains.annotations.NotNull;

public enum ParentNodeStyle {
  PARENT_IF_HAS_CHILDREN, ALWAYS_PARENT;

  private Structure dataObject;

  public static final Type TYPE = (Type) NameRegistry.getObject("forge.ui.views.treetable.ParentNodeStyle");

  public static @NotNull ParentNodeStyle valueOf(@NotNull Structure d) {
    return valueOf((String) d.get("value"));
  }

  public @NotNull
  Structure getDataObject() {
    if (dataObject == null) {
      dataObject = (Structure) TYPE.get(name());
      assert dataObject != null;
    }
    return dataObject;
  }

}
