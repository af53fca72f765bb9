/*
 * Stores property values in a map keyed by property name and falls back to the property's default
 * when no value is stored. A change event is emitted only when a set changes the stored value
 * under TimeAwareUtils equality, and setting null removes the entry, so isSet then reports false.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.util.TimeAwareUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleWritable extends BaseWritable {
  protected final Map<String, Object> values = new HashMap<String, Object>();

  public SimpleWritable(@NotNull Type type) {
    super(type);
  }

  @Override
  public boolean isSet(@NotNull Property property) {
    return values.containsKey(property.getName());
  }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    Object value = values.get(propertyName);
    // The map never holds null, so null here means unset, and the property's default applies.
    return value != null ? value : property.getDefaultValue();
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    Object previous = values.get(propertyName);
    // Values that TimeAwareUtils judges equal leave the map untouched and emit no event.
    if (!TimeAwareUtils.equalsTimeAware(previous, value)) {
      if (value != null) {
        values.put(propertyName, value);
      } else {
        values.remove(propertyName);
      }

      emitPropertyChanged(propertyName, value);
    }
  }
}
