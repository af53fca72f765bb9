/*
 * A named, storable bundle of key/value settings grouped by path, living in an EditableNamespace.
 * Callers pass full paths that must start with the bundle's prefix. The prefix is stripped, and
 * the rest selects an inner map, created on first write, that holds the key. Resolvable values are
 * written as a Reference and KeyedObject values as a KeyedObjectReference, and reads resolve these
 * back to the live object. store and delete forward to the namespace, and the Editable timestamp
 * and state members are fixed stubs.
 */
package com.raldaro.forge.ui.views.persistence;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.NamespaceAware;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.entities.PersistenceBundle;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistenceBundleImpl extends BaseWritable implements PersistenceBundle, Editable, NamespaceAware {

  public static final Type TYPE = (Type)NameRegistry.getObject("forge.ui.views.PersistenceBundle");
  /**
   * The type of the outer map comes from the declared "maps" property, so a lazily created map
   * matches the type the bundle declares.
   */
  private static final Type MAPS_TYPE = TYPE.getExpectedProperty("maps").getValueType();

  private String name;
  private EditableNamespace namespace;
  private String prefix;
  private Map<String, Map<String, Object>> maps;


  public PersistenceBundleImpl() {
    super(TYPE);
  }

  public PersistenceBundleImpl(@NotNull final String name, @NotNull final EditableNamespace namespace, @NotNull final String prefix) {
    super(TYPE);
    // The dot is the separator in getResolvablePath, so a dotted name would make the path
    // ambiguous.
    assert name.indexOf('.') == -1 : "The name must not contain dots";
    this.name = name;
    this.namespace = namespace;
    this.prefix = prefix;
  }

  @NotNull
  public String getResolvableName() {
    return name;
  }

  @NotNull
  public Namespace getNamespace() {
    return namespace;
  }

  @NotNull
  public String getResolvablePath() {
    // For example, a namespace path "app.ui" and the name "layout" give "app.ui.layout".
    return namespace.getResolvablePath() + '.' + name;
  }

  @Nullable
  public Object get(@NotNull final String path, @NotNull final String key) {
    // Both get and set reject a path without the prefix, instead of returning null or storing
    // under it.
    if (!path.startsWith(prefix)) {
      throw new IllegalArgumentException("Invalid path '" + path + "' expecting path with prefix '" + prefix + '\'');
    }

    if (maps == null) {
      return null;
    }

    // For example, with prefix "main." the path "main.panel" and key "width" read
    // maps["panel"]["width"].
    Map<String, Object> map = maps.get(path.substring(prefix.length()));
    if (map == null) {
      return null;
    }

    Object value = map.get(key);
    // The result can be null even when a wrapper is stored, if its object can no longer be
    // resolved.
    return value instanceof Reference ?
        ((Reference)value).getObject() :
        (value instanceof KeyedObjectReference ?
            ((KeyedObjectReference)value).getObject() :
            value);
  }

  public void set(@NotNull final String path, @NotNull final String key, @Nullable Object value) {
    if (!path.startsWith(prefix)) {
      throw new IllegalArgumentException("Invalid path: " + path);
    }
    String localPath = path.substring(prefix.length());

    // A null value removes the key instead of storing null. An inner map left empty stays in
    // place, and a missing map is not created.
    if (value == null) {
      if (maps != null) {
        Map<String, Object> map = maps.get(localPath);
        if (map != null) {
          map.remove(key);
        }
      }
    } else {
      if (maps == null) {
        maps = new HashDataMap(MAPS_TYPE);
      }

      Map<String, Object> map = maps.get(localPath);
      if (map == null) {
        map = new HashDataMap(StandardType.STRING_OBJECT_MAP);
        maps.put(localPath, map);
      }

      // Resolvable is tested first, so a value that is both Resolvable and KeyedObject is stored
      // as a path-based Reference.
      map.put(key, value instanceof Resolvable ?
          new Reference((Resolvable)value) :
          (value instanceof KeyedObject ?
              new KeyedObjectReference((KeyedObject)value) :
              value));
    }
  }

  public boolean store() {
    return namespace.storeObject(this);
  }

  public boolean delete() {
    // The bundle is removed from the namespace it was stored in or rebound to.
    return namespace.removeObject(this);
  }

  @NotNull
  public <T extends Editable> T deepClone() throws CloneException {
    return (T)ObjectReader.deepClone(this);
  }

  @Nullable
  public Date getTimestamp() {
    // There is no timestamp tracking: this always returns null, and the setter discards its
    // argument.
    return null;
  }

  public void setTimestamp(@Nullable Date timestamp) {
    // ignore
  }

  @NotNull
  public ObjectState getState() {
    // The state is fixed: getState always reports VALID and setState ignores its input, which
    // matches isValid always returning true.
    return ObjectState.VALID;
  }

  public void setState(@NotNull ObjectState state) {
    // ignore
  }

  public boolean isValid() {
    return true;
  }

  public void loadProperties(@NotNull Editable object) {
    // This assigns the other bundle's map object itself, so both bundles then share the same maps.
    this.maps = ((PersistenceBundleImpl)object).maps;
  }

  public void objectAdded(@NotNull Namespace namespace) {
    // Rebinding here keeps store and delete pointed at the namespace the bundle was last added to.
    this.namespace = (EditableNamespace)namespace;
  }

  public void objectStored() { }

  public void objectRemoved() { }

  public void namespaceUnloaded() { }

  @Nullable
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable final Locale locale) {
    if ("name".equals(propertyName)) {
      return name;
    }
    if ("prefix".equals(propertyName)) {
      return prefix;
    }
    if ("maps".equals(propertyName)) {
      return maps;
    }
    return null;
  }

  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("name".equals(propertyName)) {
      name = (String)value;
    } else if ("prefix".equals(propertyName)) {
      prefix = (String)value;
    } else if ("maps".equals(propertyName)) {
      maps = (Map<String, Map<String, Object>>)value;
    }
  }
}
