/*
 * Presents a Property as a data object of the standard property type by answering each read from
 * the wrapped property. A fixed set of names maps to property accessors, and any other name is
 * looked up as an annotation of the wrapped property. The unique id joins the containing type's
 * qualified name to the property name with a dot, so a property "age" on a type named Q gets the
 * id "Q.age".
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyWrapper extends BaseDataObject {

    private final Property wrappedProperty;

    public PropertyWrapper(@NotNull Property wrappedProperty, @Nullable String dataSourceId) {
        super(TypeRegistry.WCF_PROPERTY, "types", dataSourceId, null, null);
        this.wrappedProperty = wrappedProperty;
    }

    @NotNull
    @Override
    public String getUniqueId() {
        return wrappedProperty.getContainingType().getQualifiedName() + '.' + wrappedProperty.getName();
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String name = property.getName();
        if ("uniqueId".equals(name)) {
            return getUniqueId();
        } else if ("name".equals(name)) {
            return (locale == null ? wrappedProperty.getName() : wrappedProperty.getName(locale));
        } else if ("description".equals(name)) {
            // Without a locale, the description uses Locale.ROOT, while the name uses the
            // unlocalised getName.
            return wrappedProperty.getDescription(locale == null ? Locale.ROOT : locale);
        } else if ("valueType".equals(name)) {
            Type valueType = wrappedProperty.getValueType();
            // A value type that is already a data object is returned unchanged; any other type is
            // wrapped with this object's data source id.
            return (valueType instanceof DataObject ? (DataObject) valueType : new TypeWrapper(valueType,
                dataSourceId));
        } else if ("many".equals(name)) {
            return wrappedProperty.isMany();
        } else if ("reference".equals(name)) {
            return wrappedProperty.isReference();
        }
        // Names that match none of the above, including unknown ones, are read as annotations and
        // may yield null.
        return wrappedProperty.getAnnotation(name);
    }

}
