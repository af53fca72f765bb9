/*
 * Base for menu entries that carry a label, an optional icon and an optional function deciding
 * whether the entry is disabled. Subclasses handle their own properties in setImpl and getImpl and
 * pass the rest here. getClientSpec builds the map that Menu and SubMenuItem send to the client,
 * evaluating the disabled state every time.
 */
package com.raldaro.forge.ui.views.atomic.menu;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.module.icons.Icon;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MenuItem extends BaseWritable {

  private static final Log LOG = LogFactory.getLog (MenuItem.class);

  private String label;
  private Icon icon;
  private Function disabledClosure;

  protected MenuItem (final @NotNull Type type) {
    super(type);
  }

  protected MenuItem (final @NotNull Type type, final @NotNull String label, final @Nullable Icon icon) {
    super(type);
    this.label = label;
    this.icon = icon;
  }

  // ****************************************************
  // Property handling
  // ****************************************************

  protected void setImpl (final @NotNull Property property, final @NotNull String propertyName, final @Nullable Object value) {
    if ("disabledClosure".equals (propertyName)) {
      disabledClosure = (Function)value;
    } else if ("label".equals (propertyName)) {
      label = (String)value;
    } else if ("icon".equals (propertyName)) {
      icon = (Icon)value;
    } else {
      // Any name not handled by a subclass or here is rejected, so every settable property must be
      // matched in some override.
      throw new IllegalStateException ("Unknown property: " + propertyName);
    }
  }

  @Nullable
  protected Object getImpl (@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
    // "specs" is the only readable property at this level; it rebuilds the client spec on each
    // read.
    if ("specs".equals (propertyName)) {
      return getClientSpec ();
    } else {
      throw new IllegalArgumentException ("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath ());
    }
  }

  public boolean isDisabled () {
    boolean result = false;
    if (disabledClosure != null) {
      try {
        // Only a result identical to Boolean.TRUE disables the entry; false, null, any other
        // object or a failed invocation leaves it enabled.
        result = Boolean.TRUE == disabledClosure.invoke (new Object[0]);
      } catch (InvocationException e) {
        LOG.error ("Failed to evaluate 'disabledClosure' property", e);
      }
    }
    return result;
  }

  public @NotNull Map<String, Object> getClientSpec () {
    final Map<String,Object> map = new HashMap<String,Object> ();
    map.put ("label", label);
    if (icon != null) {
      map.put ("icon", icon);
    }
    // Calls the subclass override, so for example an ActionMenuItem without onClick yields
    // "disabled" here.
    final String className = isDisabled () ? "disabled" : "";
    map.put ("className", className);
    return map;
  }

}
