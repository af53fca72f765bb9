/*
 * Holds a single text value for the client. A text write stores the value and repaints only when
 * it differs from the current one, with null treated as equal to null.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of PreFormattedText.
 */
public class PreFormattedText extends BaseAtomicView {
  private String text;

  public PreFormattedText(@NotNull Type type, @NotNull String id, @NotNull Container container) {
    super(type, id, container);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("text".equals(propertyName) && !ObjectUtils.equals(text, value)) {
      text = (String) value;
      repaint();
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  @NotNull
  public Map<String, ?> getClientSpec() {
    return buildClientSpec("PreFormattedText");
  }

  @Override
  @NotNull
  protected Object getViewData() {
    Map<String, Object> map = new HashMap<String, Object>();
    // A new map holding the current text is built on every call, and the text key is present even
    // when the text is null.
    map.put("text", text);
    return map;
  }

}
