/*
 * Menu entry that runs a stored function when clicked. The onClick function is set, read and
 * checked through the property hooks, must be present for the entry to be enabled, and is invoked
 * by executeAction, which Menu.click calls for a clicked index.
 */
package com.raldaro.forge.ui.views.atomic.menu;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionMenuItem extends com.raldaro.forge.ui.views.atomic.menu.MenuItem {

  private static final Log LOG = LogFactory.getLog(com.raldaro.forge.ui.views.atomic.menu.ActionMenuItem.class);
  /**
   * The type is looked up in the name registry once, when the class is initialised, and shared by
   * every instance.
   */
  private static final Type MENU_ITEM_TYPE = (Type)NameRegistry.getObject("forge.ui.views.menu.ActionMenuItem");

  private Function onClick;

  public ActionMenuItem() {
    super(MENU_ITEM_TYPE);
  }

  @Override
  public boolean isSet(@NotNull Property property) {
    final String propertyName = property.getName();
    if ("onClick".equals(propertyName)) {
      return onClick != null;
    } else {
      return super.isSet(property);
    }
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("onClick".equals(propertyName)) {
      onClick = (Function)value;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Nullable
  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("onClick".equals(propertyName)) {
      return onClick;
    } else {
      return super.getImpl(property, propertyName, locale);
    }
  }

  @Override
  public boolean isDisabled() {
    // An entry without onClick always reports disabled, so its client spec carries className
    // "disabled".
    return onClick == null || super.isDisabled();
  }

  // ============================================================
  // Extension points
  // ============================================================

  public void executeAction() {
    assert onClick != null : "The onClick should be set before this method is invoked.";
    try {
      // Failures of the function are logged and swallowed, so a click never passes an
      // InvocationException on to the caller.
      onClick.invoke(new Object[0]);
    } catch (InvocationException e) {
      LOG.error("Failed to evaluate action closure", e);
    }
  }
}
