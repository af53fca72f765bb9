/*
 * Describes an event member of a type with an optional list of parameters, and adds a "parameters"
 * property on top of the property storage of BaseTypeMember. A null list is reported as a shared
 * empty list by getParameters but is returned as null through the property getter.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardEvent extends BaseTypeMember implements Event {
  private static final DataList<StandardParameter> EMPTY_PARAM_LIST =
    DataListUtils.empty(StandardType.PARAMETER_LIST);

  private DataList<StandardParameter> parameters;

  public StandardEvent(@NotNull Type type) {
    super(type);
  }

  public StandardEvent(@NotNull String name, StandardParameter... parameters) {
    this(StandardType.EVENT, name, DataListUtils.fromArray(StandardType.PARAMETER_LIST, parameters));
  }

  public StandardEvent(@NotNull Type type, @NotNull String name,
    @Nullable DataList<StandardParameter> parameters)
  {
    super(type, name);

    // This is checked only when assertions are enabled, so otherwise any type is accepted.
    assert StandardType.EVENT.isAssignableFrom(type) : "The type must extend Event";

    this.parameters = parameters;
  }

  @NotNull @Override
  public DataList<StandardParameter> getParameters() {
    return parameters != null ? parameters : EMPTY_PARAM_LIST;
  }

  @Override public boolean isSet(@NotNull Property property) {
    String propertyName = property.getName();
    if ("parameters".equals(propertyName)) {
      // An empty list counts as unset, the same as null.
      return parameters != null && !parameters.isEmpty();
    }
    return super.isSet(property);
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("parameters".equals(propertyName)) {
      return parameters;
    }
    return super.getImpl(property, propertyName, locale);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("parameters".equals(propertyName)) {
      // The cast checks only that the value is a DataList; element types are not verified because
      // of erasure.
      DataList<StandardParameter> tmp = (DataList<StandardParameter>) value;
      parameters = tmp;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @NotNull @Override
  protected String getStringKey() {
    return "event";
  }
}
