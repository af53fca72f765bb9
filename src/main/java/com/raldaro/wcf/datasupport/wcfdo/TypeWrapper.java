/*
 * Presents a type as a data object whose own type is the registry's type-describing type, so
 * services can read a type's details through the generic property accessor. The get override maps
 * each property name to a value taken from the wrapped type, and any name it does not recognize
 * falls back to the type's annotations. Nested properties, and a supertype that is not already a
 * data object, are wrapped in turn and carry the same data source id.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data object type wraps WCF type objects for use through services.
 */
public class TypeWrapper extends BaseDataObject
{
    private final Type wrappedType;

    public TypeWrapper(@NotNull Type wrappedType, @NotNull String dataSourceId)
    {
        super(TypeRegistry.WCF_TYPE, "types", dataSourceId, null, null);
        this.wrappedType = wrappedType;
    }

    @NotNull
    public Type getWrappedType()
    {
        return wrappedType;
    }

    @NotNull
    public String getUniqueId()
    {
        // Returns the same value that get gives for the "uniqueId" property.
        return wrappedType.getQualifiedName();
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange specificTimeRange)
    {
        String propertyName = property.getName();

        if ("uniqueId".equals(propertyName))
        {
            return wrappedType.getQualifiedName();
        }
        else if ("name".equals(propertyName))
        {
            // A null locale selects the unlocalized name, while "description" below substitutes
            // Locale.ROOT instead.
            return locale == null ? wrappedType.getName() : wrappedType.getName(locale);
        }
        else if ("description".equals(propertyName))
        {
            return wrappedType.getDescription(locale == null ? Locale.ROOT : locale);
        }
        else if ("properties".equals(propertyName))
        {
            Collection<Property> properties = wrappedType.getProperties();
            ArrayList<Object> list = new ArrayList<>(properties.size());

            for (Property item : properties)
            {
                // Each call builds a fresh list, wrapping every property with this wrapper's data
                // source id.
                list.add(new PropertyWrapper(item, dataSourceId));
            }

            return list;
        }
        else if ("supertype".equals(propertyName))
        {
            Type superType = wrappedType.getSuperType();

            // A supertype that already is a data object is returned unwrapped, and a type without
            // a supertype yields null.
            return superType == null ? null
                        : superType instanceof DataObject ? superType : new TypeWrapper(superType, dataSourceId);
        }
        else if ("namespace".equals(propertyName))
        {
            return TypeRegistry.getNamespace(wrappedType.getNamespace());
        }
        else if ("instanceClass".equals(propertyName))
        {
            return wrappedType.getInstanceClass().getName();
        }
        else if ("staticInstances".equals(propertyName))
        {
            return null;
        }
        else if ("enumeration".equals(propertyName))
        {
            return wrappedType.isEnum();
        }
        else
        {
            // Any other property name is treated as an annotation key on the wrapped type.
            return wrappedType.getAnnotation(propertyName);
        }
    }
}
