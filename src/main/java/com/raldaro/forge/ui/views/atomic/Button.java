/*
 * A clickable view whose content and disabled flag are sent to the client. Both setters repaint
 * only when the value actually changes, and the click action emits the clicked event.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of Button.
 */
public class Button extends BaseAtomicView {
  private Object content;
  private boolean disabled;

  public Button(@NotNull Type type, @NotNull String id, @NotNull Container container) {
    super(type, id, container);
  }

  public void setContent(@Nullable Object content) {
    // The comparison is null-safe: null followed by null counts as unchanged, so repeated writes
    // of the same content cause no repaint.
    if (this.content == null ? content != null : !this.content.equals(content)) {
      this.content = content;
      repaint();
    }
  }

  public void setDisabled(boolean disabled) {
    if (this.disabled != disabled) {
      this.disabled = disabled;
      repaint();
    }
  }

  @ActionHandler
  public void click() {
    emitEvent("clicked");
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("content".equals(propertyName)) {
      setContent(value);
    } else if ("disabled".equals(propertyName)) {
      // Only Boolean.TRUE disables the button; null or any other value enables it.
      setDisabled(Boolean.TRUE.equals(value));
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  @NotNull
  public Map<String, ?> getClientSpec() {
    return buildClientSpec("Button");
  }

  @Override
  protected Object getViewData() {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("content", content);
    // Content is always sent, even when it is null, while disabled is sent only when true.
    if (disabled) {
      data.put("disabled", true);
    }
    return data;
  }
}
