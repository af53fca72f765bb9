/*
 * Holds named Resolvable objects in insertion order and exposes them by name, as a filtered list,
 * or as a live collection, while linking to a parent namespace to build dotted paths. Adding or
 * removing an object notifies it when it is NamespaceAware, so the object can track which
 * namespace holds it. The only property readable through get is "name"; any other property name
 * returns null.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.BrowsableNamespace;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.NamespaceAware;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleNamespace implements BrowsableNamespace {
  private static final Log LOG = LogFactory.getLog(SimpleNamespace.class);
  
  private String name;
  private final Namespace namespace;
  private final ClassLoader classLoader;
  /**
   * Keyed by each object's resolvable name, and LinkedHashMap keeps first-insertion order for
   * getObjects; adding a second object with the same name replaces the first entry without calling
   * objectRemoved on it.
   */
  private Map<String, Resolvable> objects = new LinkedHashMap<>();

  /**
   * Creates a nameless namespace that is its own parent.
   *
   * @param classLoader The class loader
   */
  SimpleNamespace(@NotNull ClassLoader classLoader) {
    this.classLoader = classLoader;
    this.name = "";
    // The self-reference gives the root a non-null parent, and getResolvablePath stops at the bare
    // name when the parent is StandardType.ROOT.
    this.namespace = this;
  }

  public SimpleNamespace(@NotNull String name, @NotNull Namespace namespace,
    @NotNull ClassLoader classLoader)
  {
    this.name = name;
    this.namespace = namespace;
    this.classLoader = classLoader;
  }

  @NotNull @Override public String getResolvableName() {
    return name;
  }

  @NotNull @Override public Namespace getNamespace() {
    return namespace;
  }

  @NotNull @Override public String getResolvablePath() {
    // Children of ROOT use their bare name, and deeper namespaces join with dots; for example,
    // "ui" under ROOT gives "ui", and "forms" under "ui" gives "ui.forms".
    return namespace == StandardType.ROOT ? name : namespace.getResolvablePath() + '.' + name;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getObject(@NotNull Object key) {
    return (T) objects.get(key);
  }

  @Override
  public void addObject(@NotNull Resolvable object) {
    objects.put(object.getResolvableName(), object);
    if (object instanceof NamespaceAware) {
      ((NamespaceAware) object).objectAdded(this);
    }
  }

  @Override
  public boolean removeObject(@NotNull Resolvable object) {
    // Removal is by the object's name, and objectRemoved is called only when an entry for that
    // name existed; an unknown name returns false and sends no notification.
    if (objects.remove(object.getResolvableName()) != null) {
      if (object instanceof NamespaceAware) {
        ((NamespaceAware) object).objectRemoved();
      }
      return true;
    }
    return false;
  }

  @NotNull @Override public ClassLoader getClassLoader() {
    return classLoader;
  }

  @NotNull @Override public Type getType() {
    return StandardType.NAMESPACE;
  }

  @SuppressWarnings({"unchecked"}) public <T> T get(@NotNull String propertyName) {
    if ("name".equals(propertyName)) {
      return (T)(name);
    }
    return null;
  }

  public <T> T get(@NotNull Property property) {
    return get(property.getName());
  }

  public <T> T get(@NotNull String propertyName, @NotNull Locale locale) {
    return get(propertyName);
  }

  public <T> T get(@NotNull Property property, @NotNull Locale locale) {
    return get(property.getName());
  }

  @NotNull
  public DataList<? extends Resolvable> getObjects(@Nullable Function filter) {
    if (filter == null) {
      // With no filter, every value of the map goes into an ArrayDataList of type OBJECT_LIST.
      return new ArrayDataList<>(StandardType.OBJECT_LIST, getObjects());
    }
    DataList<Resolvable> result = new ArrayDataList<>(StandardType.OBJECT_LIST);
    for (Resolvable object : getObjects()) {
      try {
        // Only an exact Boolean.TRUE result keeps the object, so false, null or any other value
        // drops it; a filter that throws is logged and skips only that object.
        if (filter.invoke(object) == Boolean.TRUE) {
          result.add(object);
        }
      } catch (InvocationException e) {
        LOG.warn("Error executing filter function", e);
      }
    }
    return result;
  }

  @NotNull public Collection<Resolvable> getObjects() {
    // This is the map's live values view, so it reflects later additions and removals.
    return objects.values();
  }

  @Override public String toString() {
    // The root prints "(root)" because its path would be its empty name.
    return this == StandardType.ROOT ? "(root)" : getResolvablePath();
  }
}
