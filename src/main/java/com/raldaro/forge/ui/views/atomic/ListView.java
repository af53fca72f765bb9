/*
 * Renders a list of items by running a closure over each one to produce its displayed value.
 * Setting the items or the closure requests a repaint. getViewData then builds one rendered entry
 * per item, in list order, and uses shared placeholders when the closure fails or is not set.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.views.functions.RenderFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of ListView.
 */
public class ListView extends BaseAtomicView {
  private static final Log LOG = LogFactory.getLog(ListView.class);

  /**
   * Both placeholders are rendered once, when the class loads, and reused for every item that
   * needs them.
   */
  private static final Object ERROR_OUTPUT = RenderFunctions.renderText("error",
      (KeyedObject) NamespaceLoader.getType("TextStyle").get("ERROR"));
  private static final Object EMPTY_OUTPUT = RenderFunctions.renderText("", null);

  private List<?> items = Collections.emptyList();
  private Function itemValueClosure;

  public ListView(@NotNull Type type, @NotNull String id, @NotNull Container container) {
    super(type, id, container);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("items".equals(propertyName)) {
      repaint();
      // The list is copied, so later changes to the caller's list do not affect this view; null
      // becomes an empty list.
      items = value != null ? new ArrayList<Object>((List<?>) value) : Collections.emptyList();
    } else if ("itemValueClosure".equals(propertyName)) {
      repaint();
      itemValueClosure = (Function) value;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  @NotNull
  public Map<String, ?> getClientSpec() {
    return buildClientSpec("ListView");
  }

  @Override
  @NotNull
  protected Map<String, Object> getViewData() {
    Map<String, Object> data = new HashMap<String, Object>();
    List<Object> options = new ArrayList<Object>(items.size());
    for (Object item : items) {
      // For example, with three items and a closure that fails on the second, the result is the
      // first rendering, the error placeholder and the third rendering, with one warning logged.
      if (itemValueClosure != null) {
        try {
          options.add(itemValueClosure.invoke(item));
        } catch (InvocationException e) {
          options.add(ERROR_OUTPUT);
          LOG.warn("Error evaluating renderer", e);
        }
      } else {
        options.add(EMPTY_OUTPUT);
      }
    }
    data.put("items", options);
    return data;
  }
}
