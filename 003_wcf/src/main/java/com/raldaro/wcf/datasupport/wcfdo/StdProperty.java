/*
 * Describes one property of a StdType: its name, value type, multiplicity, reference flag, default
 * value and annotations. Each instance is itself a data object whose descriptor type is the value
 * type of the "properties" property on the containing type's meta type, and get() maps that
 * descriptor's property names onto these fields. The value type can be given by qualified name, in
 * which case it is resolved lazily through findType and cached. Identity is the pair of property
 * name and containing type, and localized names and descriptions are read from the containing
 * type's strings under keys built from both.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StdProperty extends AnnotatedElement implements Property
{
    private final String name;
    private final String valueTypeName;
    /**
     * Not final because it may be resolved lazily from valueTypeName; it stays null until a lookup
     * succeeds.
     */
    private Type valueType;
    private final boolean many;
    private final boolean reference;
    private final Object defaultValue;
    private final StdType containingType;
    /**
     * Cached hash; 0 means not yet computed.
     */
    private int hashCode;

    public StdProperty(@NotNull StdType containingType, @NotNull String name, @NotNull String valueTypeName,
                       boolean many, boolean reference)
    {
        // Throws IllegalStateException if the containing type's meta type has no "properties"
        // value type.
        super(getPropertiesType(containingType), containingType.getNamespace());
        this.containingType = containingType;
        this.name = name;
        this.valueTypeName = valueTypeName;
        this.many = many;
        this.reference = reference;
        this.defaultValue = null;
    }

    public StdProperty(@NotNull StdType containingType, @NotNull String name, @NotNull Type valueType,
                       boolean many, boolean reference, Object defaultValue)
    {
        super(getPropertiesType(containingType), containingType.getNamespace());
        this.containingType = containingType;
        this.name = name;
        this.valueType = valueType;
        this.many = many;
        this.reference = reference;
        this.defaultValue = defaultValue;
        this.valueTypeName = valueType.getQualifiedName();
    }

    /**
     * Takes the descriptor type directly instead of deriving it through getPropertiesType.
     */
    StdProperty(@NotNull StdType type, @NotNull StdType containingType, @NotNull String name, @NotNull Type valueType,
                boolean many, boolean reference)
    {
        super(type, containingType.getNamespace());
        this.containingType = containingType;
        this.name = name;
        this.valueType = valueType;
        this.many = many;
        this.reference = reference;
        this.valueTypeName = valueType.getQualifiedName();
        this.defaultValue = null;
    }

    @Override
    @NotNull
    public String getUniqueId()
    {
        // Containing type "geo.Site" and property "height" give "geo.Site.height".
        return containingType.getQualifiedName() + '.' + name;
    }

    @Override
    @NotNull
    public String getName()
    {
        return name;
    }

    @Override
    @NotNull
    public String getName(@NotNull Locale locale)
    {
        // Uses the key from getNameI18nKey and passes the plain name as the third argument; the
        // assert requires a non-null result.
        String s = containingType.getString(locale, getNameI18nKey(), name);
        assert s != null;
        return s;
    }

    public String getNameI18nKey()
    {
        // Type "Site" and property "height" give "type.Site.property.height.name"; the type's
        // simple name is used, not its qualified name.
        return "type." + containingType.getName() + ".property." + name + ".name";
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Locale locale)
    {
        String s = containingType.getString(locale, getDescriptionI18nKey(), name);
        assert s != null;
        return s;
    }

    public String getDescriptionI18nKey()
    {
        return "type." + containingType.getName() + ".property." + name + ".description";
    }

    @Override
    @Nullable
    public Type getValueType()
    {
        // A failed lookup is not cached, so each call retries until findType finds the type.
        if (valueType == null)
        {
            valueType = findType(valueTypeName);
        }
        return valueType;
    }

    @Override
    public boolean isMany()
    {
        return many;
    }

    @Override
    public boolean isReference()
    {
        return reference;
    }

    /**
     * Get a containing type
     * @return the containing type
     */
    @Override
    public Type getContainingType()
    {
        return containingType;
    }

    /**
     * Get a default value
     * @return a default value
     */
    @Override
    public Object getDefault()
    {
        return defaultValue;
    }

    /**
     * Indicate if the property is part of the private implementation
     */
    @Override
    public boolean isPrivate()
    {
        // Only the exact Boolean.TRUE value counts as private, whether set explicitly or taken as
        // the annotation default.
        return getAnnotation("private") == Boolean.TRUE;
    }

    /**
     * Get the unit of this property's values.
     * @return a unit, taken from the "unit" annotation
     */
    @Override
    @Nullable
    public DataObject getUnit()
    {
        return (DataObject) getAnnotation("unit");
    }

    /**
     * Get precision to display this property's values in.
     */
    @Override
    public int getPrecision()
    {
        Integer precision = (Integer) getAnnotation("precision");
        // An absent precision annotation means 0.
        return precision == null ? 0 : precision.intValue();
    }

    /**
     * get an enumeration that defines a set of severity levels
     * @return an enumeration type definition
     */
    @Override
    @Nullable
    public Type getThresholdEnumType()
    {
        Type thresholdType = (Type) getAnnotation("thresholdType");
        // A thresholdType annotation naming a non-enum type throws IllegalStateException instead
        // of being returned.
        if (thresholdType != null && !thresholdType.isEnum())
            throw new IllegalStateException("Threshold enumeration type: " + thresholdType.getQualifiedName() +
                    " defined on property " + name + " of type " + containingType.getQualifiedName() + " is not an enumeration type");

        return thresholdType;
    }

    @Override
    @Nullable
    public Object getAnnotation(@NotNull String annotationName)
    {
        Object result = annotations.get(annotationName);
        if (result == null)
        {
            // Falls back to the default declared by the same-named property on this property's
            // descriptor type, so unset annotations read as their declared defaults.
            Property annotationProperty = this.type.findProperty(annotationName);
            if (annotationProperty != null)
                result = annotationProperty.getDefault();
        }
        return result;
    }

    @Override
    public String toString()
    {
        return getUniqueId();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof StdProperty)) return false;

        StdProperty stdProperty = (StdProperty) o;

        // Must agree with makeHashCode, which combines the same two fields.
        return name.equals(stdProperty.name) && containingType.equals(stdProperty.containingType);
    }

    @Override
    public int hashCode()
    {
        // A computed hash of exactly 0 is recomputed on each call and gives the same value each
        // time.
        if (hashCode == 0)
            hashCode = makeHashCode();
        return hashCode;
    }

    @Override
    @Nullable
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange)
    {
        String propertyName = property.getName();
        if ("uniqueId".equals(propertyName))
            return getUniqueId();
        if ("name".equals(propertyName))
            return locale == null ? name : getName(locale);
        if ("description".equals(propertyName))
            return getDescription(locale == null ? Locale.ROOT : locale);
        if ("valueType".equals(propertyName))
        {
            if (valueType == null)
                valueType = findType(valueTypeName);
            // Types that are not data objects are wrapped in a TypeWrapper that carries this
            // object's dataSourceId.
            return valueType == null? null :
                    valueType instanceof DataObject? valueType : new TypeWrapper(valueType, dataSourceId);
        }
        if ("many".equals(propertyName))
            return many;
        if ("reference".equals(propertyName))
            return reference;
        if ("defaultValue".equals(propertyName))
            return defaultValue;

        // Any other name is read straight from the annotation map, without the descriptor defaults
        // that getAnnotation applies.
        return annotations.get(propertyName);
    }

    private int makeHashCode()
    {
        int result = name.hashCode();
        // A name hash h and a containing type hash c give 31*h + c.
        result = 31 * result + containingType.hashCode();
        return result;
    }

    @NotNull
    private static Type getPropertiesType(@NotNull StdType containingType)
    {
        // getType() on the containing type gives its meta type, and the value type of that meta
        // type's "properties" property describes property definitions.
        Type propertiesType = containingType.getType().getProperty("properties").getValueType();
        if (propertiesType == null)
            throw new IllegalStateException("The type for the properties was not found");

        return propertiesType;
    }
}
