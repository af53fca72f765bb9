/*
 * Keeps a data object's values in a small in-memory map keyed by property name, with the object's
 * type defining which names are allowed. setAnnotation checks each non-null value against that
 * type's property of the same name before storing it. get(Property, ...) reads the same map.
 * findType resolves type names, defaulting to this element's namespace.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data object whose annotation values are stored in a {@link java.util.HashMap}.
 */
public abstract class AnnotatedElement extends BaseDataObject {

  protected final String namespace;
  private final Map<String, Object> annotations = new HashMap<String, Object>(4);

  protected AnnotatedElement(@NotNull String namespace) {
    this.namespace = namespace;
  }

  protected AnnotatedElement(@NotNull Type type, @NotNull String namespace) {
    // Such elements are recorded with data source type "types", id "default" and no container or
    // containment property.
    super(type, "types", "default", null, null);
    this.namespace = namespace;
  }

  @Nullable
  public Object getAnnotation(@NotNull String annotationName) {
    return annotations.get(annotationName);
  }

  /**
   * A null value skips every check and is stored as null. Otherwise the same-named property
   * decides: a many-valued one needs a List, and a single-valued one needs a non-List instance of
   * the value type's class.
   */
  public void setAnnotation(@NotNull String name, @Nullable Object value) {
    if (value != null) {
      Property p = type.getProperty(name);
      Class<?> instanceClass = p.getValueType().getInstanceClass();
      boolean isList = value instanceof List;
      if (p.isMany()) {
        if (!isList) {
          throw new IllegalArgumentException("The value for the annotation '" + name + "' must be a list of: " + instanceClass.getName());
        }
      } else if (isList || !instanceClass.isInstance(value)) {
        throw new IllegalArgumentException("The value for the annotation '" + name + "' must be an instance of: " + instanceClass.getName());
      }
    }
    annotations.put(name, value);
  }

  @NotNull
  public Property getAnnotationProperty(@NotNull String name) {
    return type.getProperty(name);
  }

  public Collection<Property> getAnnotationProperties() {
    return type.getProperties();
  }

  @Nullable
  protected Type findType(@NotNull String typeName) {
    // Example: "ns:Name" looks up namespace "ns" and name "Name", while a plain "Name" uses this
    // element's namespace.
    int i = typeName.indexOf(':');
    String ns = (i == -1) ? namespace : typeName.substring(0, i);
    String n = (i == -1) ? typeName : typeName.substring(i + 1);
    return TypeRegistry.getType(ns, n);
  }

  @Nullable
  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange str) {
    return annotations.get(property.getName());
  }

}
