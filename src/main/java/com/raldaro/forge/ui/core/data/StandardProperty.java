/*
 * Describes a property member of a type: its value type, nullability, default value and optional
 * getter and setter accessors, each readable and writable by property name, with other names
 * passed on to BaseTypeMember. When a value is missing and the requested property is "inherited"
 * or is itself marked inherited, the lookup moves to the same-named property of the container's
 * super type.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link Property} for types.
 *
 */
public class StandardProperty extends BaseTypeMember implements Property {
  private Type valueType;
  private boolean nullable;
  /**
   * No constructor sets this value; it is set only through the "defaultValue" property, and
   * SimpleWritable returns it when no value is stored.
   */
  private Object defaultValue;
  private Accessor getter;
  private Accessor setter;

  public StandardProperty(@NotNull Type type) {
    super(type);
  }

  public StandardProperty(@NotNull String name, @NotNull Type valueType) {
    this(StandardType.PROPERTY, name, valueType, false);
  }

  public StandardProperty(@NotNull String name, @NotNull Type valueType, boolean nullable) {
    this(StandardType.PROPERTY, name, valueType, nullable);
  }

  public StandardProperty(@NotNull Type type, @NotNull String name, @NotNull Type valueType) {
    this(type, name, valueType, false);
  }

  public StandardProperty(
    @NotNull Type type, @NotNull String name, @NotNull Type valueType, boolean nullable
  ) {
    super(type, name);

    assert StandardType.PROPERTY.isAssignableFrom(type) : "The type must extend Property";
    // This is checked only when assertions are enabled.
    assert !valueType.isGeneric() : "The value type cannot be generic";

    this.valueType = valueType;
    this.nullable = nullable;
  }

  @NotNull
  @Override
  public Type getValueType() {
    return valueType;
  }

  @Override
  public boolean isNullable() {
    return nullable;
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public <T> T getDefaultValue() {
    // The cast is unchecked, so a mismatch with the caller's expected type surfaces only when the
    // value is used.
    return (T) defaultValue;
  }

  @Override
  @Nullable
  public Accessor getGetter() {
    return getter;
  }

  @Override
  @Nullable
  public Accessor getSetter() {
    return setter;
  }

  @Override
  public boolean isSet(@NotNull Property property) {
    String propertyName = property.getName();
    if ("valueType".equals(propertyName)) {
      return valueType != null;
    }
    if ("nullable".equals(propertyName)) {
      // isSet reports the flag itself, so a property that is not nullable reads as unset.
      return nullable;
    }
    if ("defaultValue".equals(propertyName)) {
      // A null default counts as unset.
      return defaultValue != null;
    }
    if ("getter".equals(propertyName)) {
      return getter != null;
    }
    if ("setter".equals(propertyName)) {
      return setter != null;
    }
    return super.isSet(property);
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("valueType".equals(propertyName)) {
      return valueType;
    }
    if ("nullable".equals(propertyName)) {
      return nullable;
    }
    if ("defaultValue".equals(propertyName)) {
      return defaultValue;
    }
    if ("getter".equals(propertyName)) {
      return getter;
    }
    if ("setter".equals(propertyName)) {
      return setter;
    }
    return super.getImpl(property, propertyName, locale);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("valueType".equals(propertyName)) {
      valueType = (Type) value;
    } else if ("nullable".equals(propertyName)) {
      // Only Boolean.TRUE sets the flag; null or any other value clears it.
      nullable = value == Boolean.TRUE;
    } else if ("defaultValue".equals(propertyName)) {
      defaultValue = value;
    } else if ("getter".equals(propertyName)) {
      getter = (Accessor) value;
    } else if ("setter".equals(propertyName)) {
      setter = (Accessor) value;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  protected Object handleMissingValue(@NotNull Property property, @NotNull String propertyName,
                                      @Nullable Locale locale)
  {
    // Inherited values are looked up on the same-named property of the super type
    if ("inherited".equals(propertyName) || property.get("inherited") == Boolean.TRUE) {
      Type superType = container.getSuperType();
      if (superType != null) {
        Property superProperty = superType.getProperty(name);
        if (superProperty != null) {
          // The super property is read the same way this one was asked, localized if a locale was
          // given and plain otherwise.
          return locale == null ? superProperty.get(property) : superProperty.get(property, locale);
        }
      }
    }

    // With no super type or no matching super property, the base class decides the missing value.
    return super.handleMissingValue(property, propertyName, locale);
  }

  @NotNull
  @Override
  protected String getStringKey() {
    return "property";
  }
}
