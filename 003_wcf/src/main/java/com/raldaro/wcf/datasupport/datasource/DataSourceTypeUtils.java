package com.raldaro.wcf.datasupport.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for filtering type lists and reading enum instances; cannot be instantiated.
 */
public class DataSourceTypeUtils {
    public static final char DATA_SOURCE_TYPE_SEPARATOR = ':';

    private static final Log LOG = LogFactory.getLog(DataSourceTypeUtils.class);

    private DataSourceTypeUtils() {
    }

    public static List<Type> getQueryTypeList(String dataSourceType) {
        Collection<Type> types = TypeRegistry.getTypes(dataSourceType);
        // An unknown data source type yields null from the registry. That case returns an
        // immutable empty list, while the other branch returns a new mutable ArrayList. Callers
        // must not rely on being able to modify the result.
        return types == null ? Collections.<Type>emptyList() : getQueryTypes(types);
    }

    public static List<Type> getQueryWCFTypeList() {
        return getQueryTypes(TypeRegistry.WCF.getTypes());
    }

    /**
     * Keeps source iteration order and drops types hidden from query lists. An empty input gives
     * an empty list.
     */
    private static List<Type> getQueryTypes(Collection<Type> types) {
        List<Type> typeList = new ArrayList<Type>();

        for (Type type : types) {
            if (!type.isHiddenInQueryTypeList()) {
                typeList.add(type);
            }
        }

        return typeList;
    }

    public static List<Type> getContextTypeList(Namespace namespace) {
        // Namespace.getTypes lists static types only, so dynamic types never appear here.
        return getContextTypes(namespace.getTypes());
    }

    public static List<Type> getContextWCFTypeList() {
        return getContextTypes(TypeRegistry.WCF.getTypes());
    }

    public static List<Type> getContextTypes(Collection<Type> types) {
        List<Type> typeList = new ArrayList<Type>();

        for (Type type : types) {
            if (!type.isHiddenInContextTypeList()) {
                typeList.add(type);
            }
        }

        return typeList;
    }

    /**
     * @param type The Type which represents an enum
     * @param enumValue The value that points to the enum value (i.e. Success, Warning ...)
     * @return The {@link DataObject} that can be used to resolve the properties of the enum value
     * @see com.raldaro.wcf.data.wcfdo.Type#getInstance(Object)
     */
    @Deprecated
    public static DataObject getEnumDataObject(@NotNull Type type, @NotNull String enumValue)
            throws DataSourceException {
        // The exception is never thrown. It only carries the caller's stack trace into the
        // warning, which is logged on every call.
        LOG.warn("The method DataSourceTypeUtils.getEnumDataObject is deprecated, please use Type.getInstance",
            new UnsupportedOperationException().fillInStackTrace());
        return type.getInstance(enumValue);
    }

    /**
     * @param enumDataObject The data object that represents the enum value (i.e. Success, Warning ...)
     * @return The "value" of the selected enum value.
     * @see com.raldaro.wcf.data.wcfdo.Type#getInstance(Object)
     */
    @NotNull
    public static String getEnumValue(@NotNull DataObject enumDataObject) {
        // Non-enum objects are rejected before the "value" property is read.
        if (!enumDataObject.getType().isEnum()) {
            throw new IllegalArgumentException("data object is not an enum");
        }
        // A null time range reads the value independent of time. A non-String value fails here
        // with ClassCastException.
        String value = (String) enumDataObject.get("value", null);
        if (value == null) {
            throw new IllegalStateException("value of 'value' property cannot be null");
        }
        return value;
    }

    /**
     * @param enumDataObject The {@link DataObject} that represents the enum value (i.e. Success, Warning ...)
     * @param locale         The {@link Locale} of the enum name
     * @return The name of this enum value can use for display purpose ("Success", "Warning ...)
     * @see #getEnumDataObject(com.raldaro.wcf.data.wcfdo.Type,String)
     * @see #getEnumDataObjects
     */
    @NotNull
    public static String getEnumName(@NotNull DataObject enumDataObject, @NotNull Locale locale) {
        if (!enumDataObject.getType().isEnum()) {
            throw new IllegalArgumentException("data object is not an enum");
        }
        // If no localization matches the locale, getLocalizedValue falls back to normal
        // resolution.
        String name = (String) enumDataObject.getLocalizedValue("name", locale, null);
        if (name == null) {
            throw new IllegalStateException("value of 'name' property cannot be null");
        }
        return name;
    }

    /**
     * @param enumDataObject The {@link DataObject} that represents the enum value (i.e. Success, Warning ...)
     * @param locale         The {@link Locale} of the enum description
     * @return The description, or null.
     * @see #getEnumDataObject(com.raldaro.wcf.data.wcfdo.Type,String)
     * @see #getEnumDataObjects
     */
    @Nullable
    public static String getEnumDescription(@NotNull DataObject enumDataObject, @NotNull Locale locale) {
        if (!enumDataObject.getType().isEnum()) {
            throw new IllegalArgumentException("data object is not an enum");
        }
        // Unlike value and name, a missing description is allowed and returned as null.
        return (String) enumDataObject.getLocalizedValue("description", locale, null);
    }

    @Deprecated
    @NotNull
    public static Collection<? extends DataObject> getEnumDataObjects(@NotNull Type type) {
        // Logged on every call, with the caller's stack attached.
        LOG.warn("The method DataSourceTypeUtils.getEnumDataObjects is deprecated, please use Type.getInstances",
            new UnsupportedOperationException().fillInStackTrace());
        return type.getInstances();
    }

    /**
     * @param property {@link Property} to inspect
     * @return true if the {@link Property}'s ValueDataType represents an enum
     * @see com.raldaro.wcf.data.wcfdo.Type
     */
    public static boolean isEnum(@NotNull Property property) {
        return property.getValueType().isEnum();
    }

    @NotNull
    public static Collection<? extends DataObject> getEnumDataObjects(@NotNull Property property) {
        Type propertyType = property.getValueType();
        // Non-enum properties give an immutable empty list instead of the value type's instances.
        if (propertyType.isEnum()) {
            return propertyType.getInstances();
        }
        return Collections.emptyList();
    }
}
