package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standard implementation of Property.
 */
public class StdProperty extends AnnotatedElement implements Property {
    private static final Log LOG = LogFactory.getLog(StdProperty.class);
    
    private final String name;
    private final String valueTypeName;
    /**
     * Null until resolved from valueTypeName when built by name; it is then cached.
     */
    private Type valueType;
    private final boolean many;
    private final boolean reference;
    private final Object defaultValue;
    private final StdType containingType;
    /**
     * Cached hash. Zero means not yet computed, so a real hash of zero is recomputed on each call.
     */
    private int hashCode;

    public StdProperty(@NotNull final StdType containingType, @NotNull final String name, @NotNull final String valueTypeName,
            final boolean many, final boolean reference) {
        // A property object's own type is the value type of the "properties" property on the
        // containing type's meta-type. The value type is kept only by name here, so it need not
        // exist yet.
        super(containingType.getType().getProperty("properties").getValueType(), containingType.getNamespace());
        this.containingType = containingType;
        this.name = name;
        this.valueTypeName = valueTypeName;
        this.many = many;
        this.reference = reference;
        defaultValue = null;
    }

    public StdProperty(@NotNull final StdType containingType, @NotNull final String name, @NotNull final Type valueType, final boolean many,
                       final boolean reference, final Object defaultValue) {
        super(containingType.getType().getProperty("properties").getValueType(), containingType.getNamespace());
        this.containingType = containingType;
        this.name = name;
        this.valueType = valueType;
        this.many = many;
        this.reference = reference;
        this.defaultValue = defaultValue;
        this.valueTypeName = valueType.getQualifiedName();
    }

    /**
     * A special constructor for creating a property defining another
     * property (a meta-property).
     *
     * @param type        Type of this meta-property
     * @param containingType Containing type
     * @param name           Name of this meta-property
     * @param valueType      Value type of this meta-property
     * @param many           True if this meta-property contains a list of objects
     * @param reference    True if this meta-property is a reference
     */
    StdProperty(@NotNull final StdType type, @NotNull final StdType containingType, @NotNull final String name, @NotNull final Type valueType,
                final boolean many, final boolean reference) {
        // The type is passed in explicitly, so the "properties" lookup used by the public
        // constructors is skipped.
        super(type, containingType.getNamespace());
        this.containingType = containingType;
        this.name = name;
        this.valueType = valueType;
        this.many = many;
        this.reference = reference;
        this.valueTypeName = valueType.getQualifiedName();
        defaultValue = null;
    }

    /**
     * Gets the unique identifier of this property, made of the qualified
     * name of the containing type and the property name.
     *
     * @return Unique ID of the property.
     */
    @NotNull
    public String getUniqueId() {
        // For example, "ns:Host" and "cpu" give "ns:Host.cpu".
        return containingType.getQualifiedName() + '.' + name;
    }

    /**
     * Gets the property name.
     *
     * @return The property name.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Gets the localized name of this property.
     *
     * @return Localized name.
     */
    @NotNull
    public String getName(@NotNull final Locale locale) {
        final String s = containingType.getString(locale, getNameI18nKey(), name);
        assert s != null;
        return s;
    }

    /**
     * Gets the i18n key of this property's name.
     *
     * @return The i18n key of this property's name.
     */
    public String getNameI18nKey() {
        // The key uses the simple type name, for example "type.Host.property.cpu.name".
        return "type." + containingType.getName() + ".property." + name + ".name";
    }

    /**
     * Gets the localized description of this property, if available.
     *
     * @return Localized description.
     */
    @NotNull
    public String getDescription(@NotNull final Locale locale) {
        final String s = containingType.getString(locale, getDescriptionI18nKey(), name);
        assert s != null;
        return s;
    }

    /**
     * Gets the i18n key of this property's description.
     *
     * @return The i18n key of this property's description.
     */
    public String getDescriptionI18nKey() {
        return "type." + containingType.getName() + ".property." + name + ".description";
    }

    /**
     * Returns the type of the values that compose the property.
     *
     * @return The type of the values that compose the property.
     */
    @NotNull
    public Type getValueType() {
        // Resolves once and caches. A failed lookup throws and is retried on the next call.
        if (valueType == null) {
            valueType = findType(valueTypeName);
            if (valueType == null) {
                throw new IllegalStateException("Value type not found: " + valueTypeName);
            }
        }
        return valueType;
    }

    /**
     * Returns true if this property allows for multiple values,
     * i.e. is an array.
     *
     * @return The value.
     */
    public boolean isMany() {
        return many;
    }

    /**
     * Returns true if this property represents a reference, otherwise false.
     *
     * @return The value.
     */
    public boolean isReference() {
        return reference;
    }

    /**
     * Returns true if this property represents a containment,
     * i.e. is not a reference.
     *
     * @return The value.
     * @deprecated Use {@link #isReference} instead.
     */
    @Deprecated
    public boolean isContainment() {
        // Logs with a stack trace on every call so that callers can be located.
        LOG.warn("The method Property.isContainment is deprecated, please use Property.isReference",
                new UnsupportedOperationException().fillInStackTrace());
        return !reference;
    }

    /**
     * Returns the containing type.
     *
     * @return The containing type.
     */
    public Type getContainingType() {
        return containingType;
    }

    /**
     * Gets the default value.
     *
     * @return The default value.
     */
    public Object getDefault() {
        return defaultValue;
    }

    /**
     * Checks whether this property is private.
     *
     * @return True if this is a private property.
     */
    public boolean isPrivate() {
        // Only the Boolean.TRUE instance marks a property as private; null or any other value
        // means public.
        return getAnnotation("private") == Boolean.TRUE;
    }

    @Nullable
    public DataObject getUnit() {
        return (DataObject)getAnnotation("unit");
    }

    /**
     * @return  The number of decimals, or zero if no precision is annotated.
     */
    public int getPrecision() {
        // The annotation must be an Integer, or the cast throws.
        final Integer precision = (Integer)getAnnotation("precision");
        return precision == null ? 0 : precision;
    }

    /**
     * @return The threshold enumeration type annotated on this property, or null.
     * @throws IllegalStateException If the threshold type annotation value
     *                               does not refer to an enumeration type.
     */
    @Nullable
    public Type getThresholdEnumType() {
        final Type thresholdType = (Type)getAnnotation("thresholdType");
        // Absence is allowed, but a type that is not an enum throws.
        if (thresholdType != null && !thresholdType.isEnum()) {
            throw new IllegalStateException("Threshold enumeration type: " + thresholdType.getQualifiedName() +
                        " defined on property " + name + " of type " + containingType.getQualifiedName() + " is not an enumeration type");
        }
        return thresholdType;
    }

    @Override
    public String toString() {
        return getUniqueId();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StdProperty)) {
            return false;
        }

        final StdProperty stdProperty = (StdProperty)o;

        // Identity is name plus containing type, which matches makeHashCode.
        return name.equals(stdProperty.name) && containingType.equals(stdProperty.containingType);

    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = makeHashCode();
        }
        return hashCode;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        } else if ("name".equals(propertyName)) {
            return locale == null ? name : getName(locale);
        } else if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        } else if ("valueType".equals(propertyName)) {
            // Unlike getValueType, an unresolved type yields null here instead of throwing.
            if (valueType == null) {
                valueType = findType(valueTypeName);
            }
            // A type that is not a DataObject is wrapped with this property's data source ID.
            return valueType == null ? null : valueType instanceof DataObject ? valueType : new TypeWrapper(valueType, dataSourceId);
        } else if ("many".equals(propertyName)) {
            return many;
        } else if ("reference".equals(propertyName)) {
            return reference;
        } else if ("defaultValue".equals(propertyName)) {
            return defaultValue;
        }

        return super.get(property, locale, timeRange);
    }

    private int makeHashCode() {
        int result = name.hashCode();
        // For example, 31 * hash("cpu") + hash(containing type).
        result = 31 * result + containingType.hashCode();
        return result;
    }
}
