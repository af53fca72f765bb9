/*
 * Presents a Namespace as a data object of type WCF_NAMESPACE. The get override answers uniqueId,
 * name, description and types from the wrapped namespace and rejects any other property name with
 * IllegalArgumentException. The types list is built anew on each read, each type wrapped in a
 * TypeWrapper that carries this object's data source id.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NamespaceWrapper
    extends BaseDataObject
{
    private final Namespace namespace;

    public NamespaceWrapper(
        @NotNull final Namespace namespace,
        @NotNull final String dataSourceId
    )
    {
        super(TypeRegistry.WCF_NAMESPACE, "types", dataSourceId, null, null);
        this.namespace = namespace;
    }

    @Override
    @NotNull
    public String getUniqueId()
    {
        return namespace.getName();
    }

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
            return namespace.getName();
        }
        else if ("name".equals(propertyName))
        {
            // A null locale yields the raw namespace name; a given locale yields the display name.
            return locale == null ? namespace.getName() : namespace.getDisplayName(locale);
        }
        else if ("description".equals(propertyName))
        {
            // The description lookup needs a locale, so null falls back to Locale.ROOT.
            return namespace.getDescription(locale == null ? Locale.ROOT : locale);
        }
        else if ("types".equals(propertyName))
        {
            final Collection<Type> types = namespace.getTypes();
            // Sized to the type count; a namespace with no types gives an empty list, not null.
            final ArrayList<Object> list = new ArrayList<Object>(types.size());
            for (final Type t : types)
            {
                list.add(new TypeWrapper(t, dataSourceId));
            }
            return list;
        }

        // There is no annotation fallback here, so any name not matched above fails.
        throw new IllegalArgumentException("Unknown property: " + propertyName);
    }
}
