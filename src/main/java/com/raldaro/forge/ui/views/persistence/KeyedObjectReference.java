/*
 * Holds a KeyedObject by its type's resolvable path and its key value, and resolves and caches the
 * object on demand. The object constructor derives both values from the object's type, whose
 * "keyProperty" names the property that holds the key; the other constructors leave the cache
 * empty. getObject looks the type up in NameRegistry and asks it for the key. setImpl clears the
 * cache whenever the type name or the key changes, and equality and hashing use only those two
 * strings.
 */
package com.raldaro.forge.ui.views.persistence;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.KeyedObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeyedObjectReference extends BaseWritable {

  public static final Type TYPE = (Type)NameRegistry.getObject("forge.ui.views.KeyedObjectReference");
  private String typeName;
  private String key;
  private KeyedObject object;

  public KeyedObjectReference() {
    super(TYPE);
  }

  public KeyedObjectReference(@NotNull final String typeName, @NotNull final String key) {
    super(TYPE);
    this.typeName = typeName;
    this.key = key;
  }

  public KeyedObjectReference(@NotNull final KeyedObject object) {
    super(TYPE);
    this.object = object;

    Type objectType = object.getType();
    String keyProperty = (String)objectType.get("keyProperty");
    assert keyProperty != null : "The key property shouldn't be null";
    this.typeName = objectType.getResolvablePath();
    // The key is read through the property named by the type, so it is whatever value that
    // property holds on this object.
    this.key = (String)object.get(keyProperty);
  }

  @Nullable
  public Object getObject() {
    // A failed lookup, from an unknown type or from no object for the key, leaves the cache null,
    // so the next call tries again.
    if (object == null) {
      Type objectType = (Type)NameRegistry.getObject(typeName);
      if (objectType != null) {
        object = (KeyedObject)objectType.get(key);
      }
    }
    return object;
  }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable final Locale locale) {
    if ("typeName".equals(propertyName)) {
      return typeName;
    }
    if ("key".equals(propertyName)) {
      return key;
    }
    // The object is exposed as a computed, read-only property; setImpl ignores it.
    if ("object".equals(propertyName)) {
      return getObject();
    }
    return null;
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("typeName".equals(propertyName)) {
      typeName = (String)value;
      object = null;
    } else if ("key".equals(propertyName)) {
      key = (String)value;
      object = null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    KeyedObjectReference that = (KeyedObjectReference)o;

    // The cached object takes no part in equality, so a resolved and an unresolved reference to
    // the same type and key compare equal.
    if (!key.equals(that.key)) {
      return false;
    }
    if (!typeName.equals(that.typeName)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = typeName.hashCode();
    result = 31 * result + key.hashCode();
    return result;
  }
}
