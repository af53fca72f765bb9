/*
 * Holds a property definition read from XML and builds the matching StdProperty for a containing
 * type once types exist. The default value and annotation values are kept raw and are parsed only
 * in createProperty: the default against the resolved value type, and the annotations against the
 * property's own type. An IllegalStateException from any step is rethrown as DataSourceException.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.StdProperty;
import com.raldaro.wcf.datasupport.wcfdo.StdType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

class PropertyHolder {

    private static final Log LOG = LogFactory.getLog(PropertyHolder.class);

    private final String name;
    private final String valueTypeName;
    private final boolean many;
    private final boolean reference;
    /**
     * Raw loadValue result (a String, ObjectHolder or List), or null when no default element was
     * given.
     */
    private Object defaultValue;
    private final List<ValueHolder> annotationValues = new ArrayList<ValueHolder>();

    public PropertyHolder(@NotNull String name, @NotNull String valueTypeName, boolean many, boolean reference) {
        this.name = name;
        this.valueTypeName = valueTypeName;
        this.many = many;
        this.reference = reference;
    }

    public void addAnnotationValue(@NotNull ValueHolder value) {
        annotationValues.add(value);
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @NotNull
    public Property createProperty(@NotNull Namespace namespace, @NotNull StdType containingType) throws DataSourceException {
        try {
            StdProperty stdProperty;
            // Without a default, the value type is passed by name, so it need not be resolvable
            // here.
            if (defaultValue == null) {
                stdProperty = new StdProperty(containingType, name, valueTypeName, many, reference);
            } else {
                Type valueType = HolderUtils.findType(namespace, valueTypeName);
                if (valueType != null) {
                    Object value = HolderUtils.parseValue(namespace, defaultValue, valueType, many, reference);
                    stdProperty = new StdProperty(containingType, name, valueType, many, reference, value);
                } else {
                    stdProperty = new StdProperty(containingType, name, valueTypeName, many, reference);
                    LOG.warn("Property type '" + valueTypeName + "' not found, ignoring default value");
                }
            }
            // Annotation names are looked up as properties of the type returned by the new
            // property's getType.
            StdType type = (StdType) stdProperty.getType();
            for (ValueHolder valueHolder : annotationValues) {
                stdProperty.setAnnotation(valueHolder.getName(), valueHolder.getValue(namespace, type));
            }
            return stdProperty;
        } catch (IllegalStateException ex) {
            throw new DataSourceException(ex);
        }
    }
}
