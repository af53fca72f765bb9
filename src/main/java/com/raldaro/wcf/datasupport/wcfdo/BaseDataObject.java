/*
 * Base data object that stores a type, the identity of its data source and a link to its
 * containing object and containment property. Every value getter, by path or by property,
 * localized or not, funnels into the abstract get(Property, Locale, SpecificTimeRange) that
 * subclasses supply. A string that directly names a property of the type is read as that property.
 * Any other string is resolved as a path through PathUtils. Equality and hashing combine the data
 * source id and type, the type and getUniqueId.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base implementation of the {@link com.raldaro.wcf.data.wcfdo.DataObject} interface.
 */
public abstract class BaseDataObject implements DataObject {
  protected Type type;
  protected String dataSourceType;
  protected String dataSourceId;
  protected DataObject container;
  protected Property containmentProperty;

  /**
   * Leaves type unset, so code that uses it, such as getLabel or equals, needs it assigned by a
   * subclass first.
   */
  protected BaseDataObject() {
  }

  protected BaseDataObject(@NotNull Type type) {
    this.type = type;
  }

  protected BaseDataObject(@NotNull Type type, @Nullable String dataSourceType, @Nullable String dataSourceId, @Nullable DataObject container, @Nullable Property containmentProperty) {
    this.type = type;
    this.dataSourceType = dataSourceType;
    this.dataSourceId = dataSourceId;
    this.container = container;
    this.containmentProperty = containmentProperty;
  }

  @NotNull
  public Type getType() {
    return type;
  }

  @NotNull
  public String getLabel(@NotNull Locale locale, SpecificTimeRange str) {
    // Uses the object's localized "name" value when the type has that property and the value is
    // non-null. Otherwise it falls back to the type's own name in that locale.
    String result = null;
    Property name = type.findProperty("name");
    if (name != null) {
      result = (String) getLocalizedValue(name, locale, str);
    }
    if (result == null) {
      result = getType().getName(locale);
    }
    return result;
  }

  @Nullable
  public Date getEarliestDate() {
    return null;
  }

  @Nullable
  public String getDataSourceType() {
    return dataSourceType;
  }

  @Nullable
  public String getDataSourceId() {
    return dataSourceId;
  }

  @Nullable
  public DataObject getContainer() {
    return container;
  }

  @Nullable
  public Property getContainmentProperty() {
    return containmentProperty;
  }

  @Nullable
  public <T> T get(@NotNull String path, SpecificTimeRange str) {
    // A path that names a property directly is read without path evaluation; anything else, such
    // as a nested path, goes through evaluatePath. Passing a null locale asks for the unlocalized
    // value.
    Property property = type.findProperty(path);
    if (property != null) {
      return (T) get(property, null, str);
    } else {
      return (T) evaluatePath(path, null, str);
    }
  }

  @Nullable
  public <T> T get(@NotNull Property property, SpecificTimeRange str) throws IllegalArgumentException {
    return (T) get(property, null, str);
  }

  @Nullable
  public <T> T getLocalizedValue(@NotNull String path, @NotNull Locale locale, SpecificTimeRange str) {
    Property property = type.findProperty(path);
    if (property != null) {
      return (T) get(property, locale, str);
    } else {
      return (T) evaluatePath(path, locale, str);
    }
  }

  @Nullable
  public <T> T getLocalizedValue(@NotNull Property property, @NotNull Locale locale, SpecificTimeRange str) {
    return (T) get(property, locale, str);
  }

  @Deprecated
  public <T>  List<T> getList(@NotNull String path, SpecificTimeRange str) {
    throw new UnsupportedOperationException("This method is deprecated");
  }

  @Deprecated
  public void set(@NotNull String path, @Nullable Object value, SpecificTimeRange str) {
    throw new UnsupportedOperationException("This method is deprecated");
  }
  
  /**
   * Every pair compares as equal in ordering.
   */
  public int compareTo(DataObject o) {
    return 0;
  }

  /**
   * Compares with any DataObject through its getters, so objects of other implementations can be
   * equal. A null data source id or type matches only null. The type and getUniqueId must be
   * non-null on this side.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DataObject)) {
      return false;
    }

    final DataObject other = (DataObject) o;

    if (dataSourceId != null ? !dataSourceId.equals(other.getDataSourceId()) : other.getDataSourceId() != null) {
      return false;
    }

    if (dataSourceType != null ? !dataSourceType.equals(other.getDataSourceType()) : other.getDataSourceType() != null) {
      return false;
    }

    if (!type.equals(other.getType())) {
      return false;
    }

    if (!getUniqueId().equals(other.getUniqueId())) {
      return false;
    }

    return true;
  }

  /**
   * Mixes the same four values as equals with factor 31, so equal objects hash alike.
   */
  public int hashCode() {
    int result;
    result = (dataSourceId == null ? 0 : dataSourceId.hashCode());
    result = 31 * result + (dataSourceType == null ? 0 : dataSourceType.hashCode());
    result = 31 * result + type.hashCode();
    result = 31 * result + getUniqueId().hashCode();
    return result;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(64);
    // Example: "DataObject 42 of type ns:Person in data source db:main". The data source part
    // appears only when an id is set.
    sb.append("DataObject ").append(getUniqueId()).append(" of type ").append(type.getQualifiedName());
    if (dataSourceId != null) {
      sb.append(" in data source ").append(dataSourceType).append(':').append(dataSourceId);
    }
    return sb.toString();
  }

  @Nullable
  protected abstract Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange str);

  /**
   * A null time range is replaced by SpecificTimeRange.getInstance() before resolving. A
   * PathException is rethrown as IllegalArgumentException with the original exception as its
   * cause.
   */
  private Object evaluatePath(String path, Locale locale, SpecificTimeRange str) {
    if (path.length() == 0) {
      throw new IllegalArgumentException("The path must not be empty");
    }
    try {
      return PathUtils.resolvePath(this, path, locale, str != null ? str : SpecificTimeRange.getInstance());
    } catch (PathException e) {
      throw new IllegalArgumentException("Error evaluating path", e);
    }
  }
}
