/*
 * Exposes a Property as a data object of type WCF_PROPERTY, so property metadata can be read
 * through the generic data object get path. Each Property interface method simply delegates to the
 * wrapped property. The get override maps the property names uniqueId, name, description,
 * valueType, many and reference to the matching accessors, and treats any other name as an
 * annotation lookup on the wrapped property. Value types that are not already data objects are
 * wrapped in a TypeWrapper carrying this object's data source id.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyWrapper
    extends BaseDataObject
    implements Property
{
    /**
     * The property whose metadata is exposed; every read delegates to it, and it is fixed for the
     * wrapper's lifetime.
     */
    private final Property wrappedProperty;

    public PropertyWrapper(
        @NotNull final Property wrappedProperty,
        @Nullable final String dataSourceId
    )
    {
        // The object's type is always WCF_PROPERTY; the data source id may be null and is passed
        // on to any TypeWrapper created in get.
        super(TypeRegistry.WCF_PROPERTY, "types", dataSourceId, null, null);
        this.wrappedProperty = wrappedProperty;
    }

    @Override
    @NotNull
    public String getUniqueId()
    {
        // Joins the containing type's qualified name and the property name with a dot, e.g. a
        // qualified type name "A" and property "size" give "A.size".
        return wrappedProperty.getContainingType().getQualifiedName() + '.' + wrappedProperty.getName();
    }

    /**
     * The time range is not consulted; each value comes from the wrapped property's metadata.
     */
    @Override
    protected Object get(
        @NotNull final Property property,
        @Nullable final Locale locale,
        final SpecificTimeRange timeRange
    )
    {
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName))
        {
            return getUniqueId();
        }
        else if ("name".equals(propertyName))
        {
            // With no locale the plain name is returned; with a locale the localized name is asked
            // for instead.
            return locale == null ? wrappedProperty.getName() : wrappedProperty.getName(locale);
        }
        else if ("description".equals(propertyName))
        {
            // The description lookup always needs a locale, so a null locale falls back to
            // Locale.ROOT.
            return wrappedProperty.getDescription(locale == null ? Locale.ROOT : locale);
        }
        else if ("valueType".equals(propertyName))
        {
            final Type valueType = wrappedProperty.getValueType();
            if (valueType != null)
            {
                // A value type that already is a data object is returned as is; any other is
                // wrapped, so callers always receive a data object.
                return valueType instanceof DataObject ? valueType : new TypeWrapper(valueType, dataSourceId);
            }
            else
            {
                return null;
            }
        }
        else if ("many".equals(propertyName))
        {
            return wrappedProperty.isMany();
        }
        else if ("reference".equals(propertyName))
        {
            return wrappedProperty.isReference();
        }
        else
        {
            // Handle all annotation based properties
            return wrappedProperty.getAnnotation(propertyName);
        }
    }

    @Override
    public Object getAnnotation(
        @NotNull final String annotationName
    )
    {
        return wrappedProperty.getAnnotation(annotationName);
    }

    @Override
    public DataObject getUnit()
    {
        return wrappedProperty.getUnit();
    }

    @Override
    public int getPrecision()
    {
        return wrappedProperty.getPrecision();
    }

    @Override
    public Type getThresholdEnumType()
    {
        return wrappedProperty.getThresholdEnumType();
    }

    @Override
    @NotNull
    public String getName()
    {
        return wrappedProperty.getName();
    }

    @Override
    @NotNull
    public String getName(
        @NotNull final Locale locale
    )
    {
        return wrappedProperty.getName(locale);
    }

    @Override
    @NotNull
    public String getDescription(
        @NotNull final Locale locale
    )
    {
        return wrappedProperty.getDescription(locale);
    }

    @Override
    public Type getValueType()
    {
        return wrappedProperty.getValueType();
    }

    @Override
    public boolean isMany()
    {
        return wrappedProperty.isMany();
    }

    @Override
    public boolean isReference()
    {
        return wrappedProperty.isReference();
    }

    @Override
    public Type getContainingType()
    {
        return wrappedProperty.getContainingType();
    }

    @Override
    public Object getDefault()
    {
        return wrappedProperty.getDefault();
    }

    @Override
    public boolean isPrivate()
    {
        return wrappedProperty.isPrivate();
    }
}
