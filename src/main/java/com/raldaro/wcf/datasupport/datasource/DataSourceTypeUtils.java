/*
 * Builds filtered views of registered types and reads the fields of enum data objects. Type lists
 * come from TypeRegistry and drop types flagged hidden for the query or context list. The context
 * list of built-in WCF types is also turned, once, into a cached map from type to editor class.
 * The enum helpers check that the object's type is an enum and then read its "value", localized
 * "name" or localized "description" property.
 */
package com.raldaro.wcf.datasupport.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.DataObjectMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceTypeUtils {

  public static final char DATA_SOURCE_TYPE_SEPARATOR = ':';

  private static final Log LOG = LogFactory.getLog(DataSourceTypeUtils.class);

  /**
   * Lazily filled by getContextWCFTypesWithEditors and never reset, so types registered later are
   * not picked up.
   */
  private static Map<Type, Class<?>> contextWCFTypesWithEditors;

  private DataSourceTypeUtils() {
  }

  public static List<Type> getQueryTypeList(final String dataSourceType) {
    final Collection<Type> types = TypeRegistry.getTypes(dataSourceType);
    // A data source type with no registered types yields an empty, immutable list instead of null.
    return (types == null) ? Collections.<Type>emptyList() : getQueryTypes(types);
  }

  public static List<Type> getQueryWCFTypeList() {
    return getQueryTypes(TypeRegistry.WCF.getTypes());
  }

  /**
   * Returns a new mutable list in the collection's iteration order; with every type hidden it is
   * empty.
   */
  private static List<Type> getQueryTypes(final Collection<Type> types) {
    final List<Type> typeList = new ArrayList<Type>();
    for (Type type : types) {
      if (!type.isHiddenInQueryTypeList()) {
        typeList.add(type);
      }
    }
    return typeList;
  }

  public static List<Type> getContextTypeList(final Namespace namespace) {
    return getContextTypes(namespace.getTypes());
  }

  /**
   * The class lock makes the first caller build the map while others wait, and types without an
   * editor class are left out. Each call wraps the cache in a new read-only view so callers cannot
   * alter it.
   */
  public synchronized static Map<Type, Class<?>> getContextWCFTypesWithEditors() {
    if (contextWCFTypesWithEditors == null) {
      final List<Type> contextWCFTypeList = getContextWCFTypeList();
      // LinkedHashMap keeps the types in the order of the context list.
      final Map<Type, Class<?>> temp = new LinkedHashMap<Type, Class<?>>(contextWCFTypeList.size());
      for (final Type type : contextWCFTypeList) {
        final Class<?> editorClass = DataObjectMarshaller.getEditorClass(type);
        if (editorClass != null) {
          temp.put(type, editorClass);
        }
      }
      // Assigned only after the loop, so the field never points at a half-filled map.
      contextWCFTypesWithEditors = temp;
    }
    return Collections.unmodifiableMap(contextWCFTypesWithEditors);
  }

  public static List<Type> getContextWCFTypeList() {
    return getContextTypes(TypeRegistry.WCF.getTypes());
  }

  public static List<Type> getContextTypes(final Collection<Type> types) {
    final List<Type> typeList = new ArrayList<Type>();
    for (final Type type : types) {
      if (!type.isHiddenInContextTypeList()) {
        typeList.add(type);
      }
    }
    return typeList;
  }

  /**
   * @deprecated Use {@link com.raldaro.wcf.data.wcfdo.Type#getInstance(String)} instead
   */
  @Deprecated
  public static DataObject getEnumDataObject(@NotNull final Type type, @NotNull final String enumValue) throws DataSourceException {
    // The logged exception carries the caller's stack trace so the outdated call site can be found
    // in the log.
    LOG.warn("The method DataSourceTypeUtils.getEnumDataObject is deprecated, please use Type.getInstance", new UnsupportedOperationException().fillInStackTrace());
    return type.getInstance(enumValue);
  }

  @NotNull
  public static String getEnumValue(@NotNull final DataObject enumDataObject) {
    if (!enumDataObject.getType().isEnum()) {
      throw new IllegalArgumentException("data object is not an enum");
    }
    // A missing 'value' is treated as a broken enum instance, hence IllegalStateException rather
    // than null.
    String value = (String) enumDataObject.get("value", null);
    if (value == null) {
      throw new IllegalStateException("value of 'value' property cannot be null");
    }
    return value;
  }

  @NotNull
  public static String getEnumName(@NotNull final DataObject enumDataObject, @NotNull final Locale locale) {
    if (!enumDataObject.getType().isEnum()) {
      throw new IllegalArgumentException("data object is not an enum");
    }
    final String s = (String) enumDataObject.getLocalizedValue("name", locale, null);
    if (s == null) {
      throw new IllegalStateException("value of 'name' property cannot be null");
    }
    return s;
  }

  @Nullable
  public static String getEnumDescription(@NotNull final DataObject enumDataObject, @NotNull final Locale locale) {
    if (!enumDataObject.getType().isEnum()) {
      throw new IllegalArgumentException("data object is not an enum");
    }
    // Unlike name and value, a missing description is allowed and returned as null.
    return (String) enumDataObject.getLocalizedValue("description", locale, null);
  }

  /**
   * @deprecated Use {@link com.raldaro.wcf.data.wcfdo.Type#getInstances()} instead
   */
  @Deprecated
  @NotNull
  public static Collection<? extends DataObject> getEnumDataObjects(@NotNull final Type type) {
    LOG.warn("The method DataSourceTypeUtils.getEnumDataObjects is deprecated, please use Type.getInstances", new UnsupportedOperationException().fillInStackTrace());
    return type.getInstances();
  }

  public static boolean isEnum(@NotNull final Property property) {
    return property.getValueType().isEnum();
  }

  @NotNull
  public static Collection<? extends DataObject> getEnumDataObjects(@NotNull final Property property) {
    final Type propertyType = property.getValueType();
    // For a non-enum property the result is an empty list, never null.
    if (propertyType.isEnum()) {
      return propertyType.getInstances();
    }
    else {
      return Collections.emptyList();
    }
  }

}
