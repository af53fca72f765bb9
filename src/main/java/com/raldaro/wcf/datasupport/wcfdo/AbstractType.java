package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for types.
 */
public abstract class AbstractType<T extends SimpleType<T, P>, P extends SimpleProperty<T,P>> implements SimpleType<T, P> {
  private static final char NAMESPACE_SEPARATOR = ':';
  protected String name;
  protected String namespace;
  protected T superType;

  protected String superTypeName;
  protected String superTypeNamespace;
  protected String instanceClassName;
  private Class<?> instanceClass;
  /**
   * Local properties keyed by name; lookups ignore case. Inherited properties are merged in on
   * first access through getMapProperties.
   */
  protected Map<String, P> properties = new CaseInsensitiveMap<>(true);
  /**
   * Non-private subset, built on the first getPublicProperties call and not rebuilt afterwards, so
   * later additions are not reflected.
   */
  protected Map<String, P> publicProperties;
  protected boolean comparable;

  private volatile boolean importedPropertiesFromSuperType;

  private String qualifiedName;

  private int hashCode;

  protected AbstractType() {
  }

  /**
   * An unqualified name is taken to be in this type's own namespace, so set the namespace first
   * for that to hold. "core:Host" gives namespace "core" and name "Host". A null name changes
   * nothing.
   */
  public void setSuperType(String name) {
    if (name != null) {
      int i = name.indexOf(NAMESPACE_SEPARATOR);
      if (i == -1) {
        superTypeNamespace = namespace;
        superTypeName = name;
      } else {
        superTypeNamespace = name.substring(0, i);
        superTypeName = name.substring(i + 1);
      }
    }
  }

  /**
   * superType must not be null; its namespace and name replace any values set from a string.
   */
  public void setSuperType(T superType) {
    this.superType = superType;
    this.superTypeNamespace = superType.getNamespace();
    this.superTypeName = superType.getName();
  }

  /**
   * If you create a new type, and don't specify any super type,
   * the super type namespace will always be the same as the namespace,
   * thus ensuring that you look up a sensible super type.
   *
   * @param namespace the namespace to set.
   */
  public final void setNamespace(String namespace) {
    this.namespace = namespace;
    // Keeps a super type namespace that was already set explicitly.
    if (this.superTypeNamespace == null) {
      this.superTypeNamespace = namespace;
    }
  }

  @NotNull
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @NotNull
  public String getNamespace() {
    return namespace;
  }

  @SuppressWarnings({"unchecked"})
  @NotNull
  public Class<?> getInstanceClass() {
    // Loaded once through the context class loader. A class given to setInstanceClass takes
    // precedence, and a missing class becomes an IllegalStateException.
    if (instanceClass == null) {
      try {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        instanceClass = Class.forName(instanceClassName, true, loader);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Cannot find class: " + instanceClassName + ". ", e);
      }
    }
    return instanceClass;
  }

  public final void setInstanceClass(Class<?> instanceClass) {
    this.instanceClass = instanceClass;
  }

  @NotNull
  public Collection<P> getProperties() {
    return getMapProperties().values();
  }

  @NotNull
  public Collection<P> getPublicProperties() {
    if (publicProperties == null) {
      Map<String, P> tempMap = new CaseInsensitiveMap<>(true); // case insensitive
      for (Map.Entry<String, P> entry : getMapProperties().entrySet()) {
        if (!entry.getValue().isPrivate()) {
          tempMap.put(entry.getKey(), entry.getValue());
        }
      }
      publicProperties = tempMap;
    }
    return publicProperties.values();
  }

  protected Map<String, P> getMapProperties() {
    // On first access the super type's properties are merged in exactly once. A local property
    // with the same name as an inherited one wins over it. Properties added later are put straight
    // into the map.
    if (!importedPropertiesFromSuperType) {
      synchronized (this) {
        if (!importedPropertiesFromSuperType) {
          T t = getSuperType();
          if (t != null) {
            for (P p : t.getProperties()) {
              P p1 = properties.remove(p.getName());
              if (p1 != null) {
                p = p1;
              }
              properties.put(p.getName(), p);
            }
          }
          importedPropertiesFromSuperType = true;
        }
      }
    }
    return properties;
  }

  /**
   * Returns a property that matches a name.
   *
   * @param propertyName The name to match.
   * @return Returns a property that matches a name.
   * @throws IllegalArgumentException Thrown if the type does not have a property with the name.
   */
  @NotNull
  public P getProperty(@NotNull String propertyName) {

    // Unlike findProperty, a missing name is an error here rather than null.
    P property = findProperty(propertyName);
    if (property == null) {
      throw new IllegalArgumentException("Type '" + toString() + "' does not have a " + "property with the name '" + propertyName + '\'');
    }
    return property;
  }

  /**
   * Returns a property that matches a name if it exists, otherwise null.
   *
   * @param propertyName The name to match.
   * @return Returns a property that matches a name if it exists, otherwise null.
   */
  @Nullable
  public P findProperty(@NotNull String propertyName) {
    return getMapProperties().get(propertyName);

  }

  /**
   * Returns true if this type has a property that matches a name.
   *
   * @param propertyName The name to match.
   * @return Returns true if this type has a property that matches a name, otherwise false.
   */
  public boolean hasProperty(@NotNull String propertyName) {
    return getMapProperties().containsKey(propertyName);
  }

  /**
   * Adds a property to the set.
   *
   * @param property The property to add.
   */
  public void addProperty(P property) {
    // Rejects null at once, so every stored value is non-null. A later property with the same name
    // replaces the earlier one.
    if (property == null) {
      throw new java.lang.IllegalArgumentException("Can't add a property that is null to type " + toString());
    }
    properties.put(property.getName(), property);
  }

  public String getInstanceClassName() {
    return instanceClassName;
  }

  public void setInstanceClassName(String instanceClassName) {
    this.instanceClassName = instanceClassName;
  }

  /**
   * Identity is the qualified name only. Name and namespace must be non-null here, although
   * makeHashCode tolerates nulls.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AbstractType)) {
      return false;
    }

    final AbstractType that = (AbstractType) o;

    if (!name.equals(that.name)) {
      return false;
    }
    if (!namespace.equals(that.namespace)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    if (hashCode == 0) {
      hashCode = makeHashCode();
    }
    return hashCode;
  }

  private int makeHashCode() {
    int result;
    result = name != null ? name.hashCode() : 0;
    // Example: only name and namespace feed the hash, matching equals.
    result = 29 * result + (namespace != null ? namespace.hashCode() : 0);
    return result;
  }

  public String toString() {
    return namespace + ':' + name;
  }

  public boolean isComparable() {
    // Only enum types are reported as comparable.
    return isEnum();
  }

  @NotNull
  public String getQualifiedName() {
    // Computed once; later changes to name or namespace do not update it.
    if (qualifiedName == null) {
      this.qualifiedName = namespace + ':' + name;
    }
    return this.qualifiedName;
  }

  public int getWeight() {
    return 0;
  }

}
