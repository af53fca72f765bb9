/*
 * A text view: setImpl stores content, a wrap flag and an alignment, and repaints only on a real
 * change. getViewData then sends these to the client. The click handler emits "clicked", and
 * getClientSpec adds a config flag while that event has a listener.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of Label. 
 */
public class Label extends BaseAtomicView {
  private Object content;
  private boolean allowWrap;
  /**
   * Only the cssClass entry of this KeyedObject reaches the client.
   */
  private KeyedObject alignment;

  public Label(@NotNull Type type, @NotNull String id, @NotNull Container container) {
    super(type, id, container);
  }

  @ActionHandler
  public void click() {
    emitEvent("clicked");
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("content".equals(propertyName)) {
      // Each property repaints only when its new value differs from the current one.
      if (!ObjectUtils.equals(content, value)) {
        content = value;
        repaint(); 
      }
    } else if ("allowWrap".equals(propertyName)) {
      // A null value never equals the boxed flag, so setting null stores false and repaints even
      // when the flag was already false.
      if (!ObjectUtils.equals(allowWrap, value)) {
        allowWrap = value != null && (Boolean)value;
        repaint();
      }
    } else if ("alignment".equals(propertyName)) {
      if (!ObjectUtils.equals(alignment, value)) {
        // The value is compared before the cast, so a value that is not a KeyedObject throws
        // ClassCastException only on a real change.
        alignment = (KeyedObject) value;
        repaint();
      }
    } else {
      // Unknown names go to BaseAtomicView.
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  @NotNull
  public Map<String, ?> getClientSpec() {
    Map<String, Object> viewSpec = buildClientSpec("Label");
    // Adds config=true to the spec only while something listens for "clicked".
    if (hasListener("clicked")) {
      viewSpec.put("config", Boolean.TRUE);
    }
    return viewSpec;
  }

  @Override
  @NotNull
  protected Object getViewData() {
    // A fresh map on each call. Content is put even when it is null, so the client always gets
    // that key.
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("content", content);
    // allowWrap is sent only when true. Alignment is sent as its cssClass value.
    if (allowWrap) {
      map.put("allowWrap", allowWrap);
    }
    if (alignment != null) {
      map.put("alignment", alignment.get("cssClass"));
    }
    return map;
  }
}
