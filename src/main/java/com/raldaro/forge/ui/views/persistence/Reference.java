/*
 * Refers to a Resolvable by its registry path while keeping a soft reference to the resolved
 * object. getObject returns the cached object as long as the garbage collector has not cleared it.
 * Otherwise it looks the path up in NameRegistry again and caches the result. Changing the path
 * drops the cache, and equality and hashing use the path alone.
 */
package com.raldaro.forge.ui.views.persistence;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;

import java.lang.ref.SoftReference;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Reference extends BaseWritable {

  public static final Type TYPE = (Type)NameRegistry.getObject("forge.ui.views.Reference");
  private String path;
  private SoftReference<Resolvable> ref;

  public Reference() {
    super(TYPE);
  }

  public Reference(@NotNull final String path) {
    super(TYPE);
    this.path = path;
  }

  public Reference(@NotNull final Resolvable object) {
    super(TYPE);
    this.path = object.getResolvablePath();
    // The soft reference lets the object be collected under memory pressure, while the path still
    // allows it to be resolved again.
    this.ref = new SoftReference<Resolvable>(object);
  }

  @Nullable
  public Object getObject() {
    Resolvable object = ref == null ? null : ref.get();
    if (object == null) {
      object = (Resolvable)NameRegistry.getObject(path);
      // A failed lookup drops the cache, so each later call retries it.
      ref = object == null ? null : new SoftReference<Resolvable>(object);
    }
    return object;
  }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable final Locale locale) {
    if ("path".equals(propertyName)) {
      return path;
    }
    if ("object".equals(propertyName)) {
      return getObject();
    }
    return null;
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("path".equals(propertyName)) {
      path = (String)value;
      // Clearing the reference keeps a cached object from answering for the new path.
      ref = null;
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

    Reference reference = (Reference)o;

    // The cached object is ignored here, so references compare equal whenever their paths match.
    if (!path.equals(reference.path)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }
}
