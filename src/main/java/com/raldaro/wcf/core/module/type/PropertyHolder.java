package com.raldaro.wcf.core.module.type;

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

/**
 * A property holder used by the data objects module while parsing data object module files.
 *
 */
public class PropertyHolder {

    /**
     * The log.
     */
    private static final Log LOG = LogFactory.getLog(PropertyHolder.class);

    /**
     * The {@link com.raldaro.wcf.data.wcfdo.Property}'s name.
     */
    private final String name;

    /**
     * The name of the value {@link Type}.
     */
    private final String valueTypeName;

    /**
     * Defines a multi-valued property.
     */
    private final boolean many;

    /**
     * Defines a property whose values reference existing instances.
     */
    private final boolean reference;

    /**
     * The default value.
     */
    private Object defaultValue;

    /**
     * This {@link ValueHolder} list of {@link com.raldaro.wcf.data.wcfdo.Property} annotations.
     */
    private final List<ValueHolder> annotationValues = new ArrayList<ValueHolder>();

    /**
     * Constructs a new {@link PropertyHolder}.
     *
     * @param name          The name of the {@link Property}.
     * @param valueTypeName The value {@link Type} for the {@link Property}
     * @param many          Defines a multi-valued property.
     * @param reference     Defines a property whose values reference existing instances.
     */
    public PropertyHolder(@NotNull String name, @NotNull String valueTypeName, boolean many, boolean reference) {
        this.name = name;
        this.valueTypeName = valueTypeName;
        this.many = many;
        this.reference = reference;
    }

    /**
     * Add an annotation value to this holder.
     *
     * @param value The {@link ValueHolder} to be added.
     */
    public void addAnnotationValue(@NotNull ValueHolder value) {
        annotationValues.add(value);
    }

    /**
     * Sets the default value.
     *
     * @param defaultValue The default value.
     */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Creates the {@link Property}.
     *
     * @param namespace     The {@link Namespace} to be used to reference {@link Type} instances required by the
     *                      property.
     * @param containingType The {@link Type} that will contain the new {@link Property}.
     * @return The new {@link Property}.
     * @throws DataSourceException if the {@link Property} cannot be created.
     */
    @NotNull
    public Property createProperty(@NotNull Namespace namespace, @NotNull StdType containingType)
            throws DataSourceException {

        try {
            StdProperty property;
            // With no default, the type name is passed on as-is and is not looked up here.
            if (defaultValue == null) {

                // No default value
                property = new StdProperty(containingType, name, valueTypeName, many, reference);
            } else {

                // Has a default value
                Type valueType = HolderUtils.findType(namespace, valueTypeName);
                if (valueType != null) {
                    // When many is set, a default that is not a List parses to null.
                    Object value = HolderUtils.parseValue(namespace, defaultValue, valueType, many, reference);
                    property = new StdProperty(containingType, name, valueType, many, reference, value);
                } else {
                    property = new StdProperty(containingType, name, valueTypeName, many, reference);
                    LOG.warn("Property type '" + valueTypeName + "' not found, ignoring default value");
                }
            }

            // Set the annotations for the property
            StdType type = (StdType) property.getType();
            for (ValueHolder valueHolder : annotationValues) {
                property.setAnnotation(valueHolder.getName(), valueHolder.getValue(namespace, type));
            }
            return property;
        } catch (IllegalStateException e) {
            throw new DataSourceException(e);
        }
    }
}
