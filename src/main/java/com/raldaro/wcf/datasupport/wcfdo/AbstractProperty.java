/*
 * Holds the settings of one property: its name, its value type's name and namespace, whether it is
 * many-valued or a containment, the type that owns it and a default value. setTypeName may also
 * fill in the namespace. Equality and hashing use the containment and many flags, the owning type,
 * the name, the type name and the type namespace. The default value and the private flag play no
 * part in them. The hash is computed lazily and then kept.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for properties.
 */
public abstract class AbstractProperty<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> implements SimpleProperty<T, P> {
  private static final Log LOG = LogFactory.getLog(AbstractProperty.class);


  protected String name;
  protected String typeName;
  protected String typeNamespace;

  protected boolean isMany;
  protected boolean isContainment;

  protected T containingType;
  protected Object defaultValue;

  protected boolean privateProperty;
  /**
   * Cached result of hashCode, where 0 means not yet computed, so a property whose hash really is
   * 0 is recomputed on every call.
   */
  private int hashCode = 0;

  @NotNull
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Only the first colon splits: "xs:string" gives namespace "xs" and name "string", and "a:b:c"
   * gives "a" and "b:c". With no colon the namespace already set is kept.
   */
  public void setTypeName(String typeName) {
    int i = typeName.indexOf(':');
    if (i == -1) {
      this.typeName = typeName;
    } else {
      typeNamespace = typeName.substring(0, i);
      this.typeName = typeName.substring(i + 1);
    }
  }

  public void setTypeNamespace(String typeNamespace) {
    this.typeNamespace = typeNamespace;
  }

  public String getTypeNamespace() {
    return typeNamespace;
  }

  public boolean isMany() {
    return isMany;
  }

  public void setMany(boolean isMany) {
    this.isMany = isMany;
  }

  /**
   * A property is a reference exactly when it is not flagged as a containment.
   */
  public boolean isReference() {
    return !isContainment;
  }

  @Deprecated
  public boolean isContainment() {
    // Logs at debug level with a fresh exception so that the log shows the caller's stack.
    LOG.debug("The method Property.isContainment is deprecated, please use Property.isReference", new UnsupportedOperationException().fillInStackTrace());
    return isContainment;
  }

  public void setContainment(boolean isContainment) {
    this.isContainment = isContainment;
  }

  public T getContainingType() {
    return containingType;
  }

  public void setContainingType(T type) {
    this.containingType = type;
  }

  @Nullable
  public Object getDefault() {
    return defaultValue;
  }

  public boolean isPrivate() {
    return privateProperty;
  }

  public void setDefault(Object defaultValue) {
    this.defaultValue = defaultValue;
  }


  /**
   * Name, type name, type namespace and containing type are compared by calling equals on this
   * object's fields, so all four must be set before comparing.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AbstractProperty)) {
      return false;
    }

    final AbstractProperty that = (AbstractProperty) o;

    if (isContainment != that.isContainment) {
      return false;
    }
    if (isMany != that.isMany) {
      return false;
    }

    if (!containingType.equals(that.containingType)) {
      return false;
    }
    if (!name.equals(that.name)) {
      return false;
    }
    if (!typeName.equals(that.typeName)) {
      return false;
    }
    if (!typeNamespace.equals(that.typeNamespace)) {
      return false;
    }

    return true;
  }

  /**
   * The hash is computed once and kept, so the fields it reads must not change after the property
   * has been hashed, for example while it sits in a HashSet.
   */
  public int hashCode() {
    if (hashCode == 0) {
      hashCode = makeHashCode();
    }
    return hashCode;
  }

  private int makeHashCode() {
    int result;
    result = name.hashCode();
    result = 31 * result + typeName.hashCode();
    result = 31 * result + typeNamespace.hashCode();
    result = 31 * result + (isMany ? 1 : 0);
    result = 31 * result + (isContainment ? 1 : 0);
    result = 31 * result + containingType.hashCode();
    return result;
  }

  /**
   * Builds "namespace:TypeName:propertyName" from the containing type, for example
   * "ns:Person:age".
   */
  public String toString() {
    final StringBuffer result = new StringBuffer(80);
    result.append(containingType.getNamespace());
    result.append(':');
    result.append(containingType.getName());
    result.append(':');
    result.append(name);
    return result.toString();
  }

}
