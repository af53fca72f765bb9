/*
 * Describes a named, typed parameter with a nullable flag, and exposes those three values as
 * properties on top of the map-backed storage of SimpleWritable. Other property names fall through
 * to that storage. It never supplies a class override, so reflective lookup uses the value type's
 * instance class.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardParameter extends SimpleWritable implements Parameter {
  private String name;
  private Type valueType;
  private boolean nullable;

  /**
   * The no-argument constructor leaves name and valueType null, so they must be set through
   * properties before getName or getValueType are relied on.
   */
  public StandardParameter() {
    super(StandardType.PARAMETER);
  }

  public StandardParameter(@NotNull String name, @NotNull Type valueType) {
    this(name, valueType, false);
  }

  public StandardParameter(@NotNull String name, @NotNull Type valueType, boolean nullable) {
    super(StandardType.PARAMETER);

    // This is checked only when assertions are enabled.
    assert valueType.getTypeParameters().isEmpty() : "The value type cannot be generic";

    this.name = name;
    this.valueType = valueType;
    this.nullable = nullable;
  }

  @NotNull @Override public String getName() {
    return name;
  }

  @NotNull @Override public Type getValueType() {
    return valueType;
  }

  @Override public boolean isNullable() {
    return nullable;
  }

  @Override
  public Class<?> getClassOverride(@NotNull ClassLoader classLoader) {
    return null;
  }

  @Override public boolean isSet(@NotNull Property property) {
    String propertyName = property.getName();
    if ("name".equals(propertyName)) {
      return name != null;
    }
    if ("valueType".equals(propertyName)) {
      return valueType != null;
    }
    if ("nullable".equals(propertyName)) {
      // isSet reports the flag itself, so a parameter that is not nullable reads as unset.
      return nullable;
    }
    return super.isSet(property);
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("name".equals(propertyName)) {
      return name;
    }
    if ("valueType".equals(propertyName)) {
      return valueType;
    }
    if ("nullable".equals(propertyName)) {
      return nullable;
    }
    return super.getImpl(property, propertyName, locale);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("name".equals(propertyName)) {
      name = (String) value;
    } else if ("valueType".equals(propertyName)) {
      valueType = (Type) value;
    } else if ("nullable".equals(propertyName)) {
      // Only Boolean.TRUE sets the flag; null or any other value clears it.
      nullable = value == Boolean.TRUE;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
