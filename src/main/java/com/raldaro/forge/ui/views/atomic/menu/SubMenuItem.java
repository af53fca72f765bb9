/*
 * Menu entry that opens a nested list of menu items; its client spec is the base spec plus a
 * "subItems" list, built by asking each child for its own spec, recursively for nested submenus.
 */
package com.raldaro.forge.ui.views.atomic.menu;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubMenuItem extends MenuItem {

  private static final Type MENU_ITEM_TYPE = (Type)NameRegistry.getObject ("forge.ui.views.menu.SubMenuItem");
  private List<MenuItem> items = Collections.emptyList ();

  public SubMenuItem () {
    super(MENU_ITEM_TYPE);
  }

  @NotNull
  @Override
  public Map<String, Object> getClientSpec () {
    final List<Map<?,?>> childSpecs = new ArrayList<Map<?,?>>();
    for (final MenuItem menuItem : items) {
      // Null children are sent as empty maps so positions in subItems match positions in items.
      final Map<String,Object> clientSpec = menuItem == null
              ? Collections.<String,Object>emptyMap()
              : menuItem.getClientSpec();
      childSpecs.add(clientSpec);
    }
    final Map<String, Object> map = super.getClientSpec ();
    map.put ("subItems", childSpecs);
    return map;
  }

  @SuppressWarnings ("unchecked")
  @Override
  protected void setImpl (@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
    if ("items".equals (propertyName)) {
      final List<MenuItem> tmp = (List<MenuItem>)value;
      // A null value becomes an empty list, which makes isDisabled report true.
      items = tmp != null
              ? tmp
              : Collections.<MenuItem>emptyList ();
    } else {
      super.setImpl (property, propertyName, value);
    }
  }

  @Override
  public boolean isDisabled () {
    // An empty submenu is always disabled; otherwise the disabledClosure inherited from MenuItem
    // decides.
    return items.isEmpty () || super.isDisabled ();
  }

}
