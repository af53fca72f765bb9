/*
 * Collects a type definition from XML, and createType builds it as a subtype in its namespace. The
 * supertype is resolved first. Then annotation properties are added to the type's own type,
 * annotation values are set, regular properties are added, and finally instances are created. The
 * order matters: annotation values are looked up as properties of the type's own type, and
 * instances look up their properties on the new type, so each step needs the properties added
 * before it.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.datasupport.util.StringLoader;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeHolder {

    private static final Log LOG = LogFactory.getLog(TypeHolder.class);

    private final Namespace namespace;
    private final String name;
    private final String superTypeName;
    private final String instanceClassName;

    private final List<PropertyHolder> annotationProperties = new ArrayList<PropertyHolder>();
    private final List<ValueHolder> annotationValues = new ArrayList<ValueHolder>();
    private final List<PropertyHolder> properties = new ArrayList<PropertyHolder>();
    private final List<ObjectHolder> instances = new ArrayList<ObjectHolder>();

    public TypeHolder(@NotNull Namespace namespace, @NotNull String name, @Nullable String superTypeName, @Nullable String instanceClassName) {
        this.namespace = namespace;
        this.name = name;
        this.superTypeName = superTypeName;
        this.instanceClassName = instanceClassName;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void addAnnotationProperty(@NotNull PropertyHolder property) {
        annotationProperties.add(property);
    }

    public void addAnnotationValue(@NotNull ValueHolder value) {
        annotationValues.add(value);
    }

    public void addProperty(@NotNull PropertyHolder property) {
        properties.add(property);
    }

    public void addInstance(@NotNull ObjectHolder instance) {
        instances.add(instance);
    }

    @Nullable
    public StdType createType(@NotNull StringLoader stringLoader) throws DataSourceException {
        StdType superType;
        // Without an extends attribute, the type derives from the registry's root object type.
        if (superTypeName == null) {
            superType = (StdType) TypeRegistry.WCF_OBJECT;
        } else {
            superType = (StdType) HolderUtils.findType(namespace, superTypeName);
        }
        // Stays null when the supertype cannot be found, so the caller receives null after a
        // warning.
        StdType type = null;
        if (superType != null) {
            type = superType.subtype(name, namespace.getName(), instanceClassName, stringLoader, namespace.getClassLoader());
            // The type's own type carries the annotation properties, so the annotation values
            // below are parsed against it.
            StdType mutableType = (StdType) type.getType();
            for (PropertyHolder propertyHolder : annotationProperties) {
                mutableType.addProperty(propertyHolder.createProperty(namespace, mutableType));
            }
            for (ValueHolder valueHolder : annotationValues) {
                type.setAnnotation(valueHolder.getName(), valueHolder.getValue(namespace, mutableType));
            }
            for (PropertyHolder propertyHolder : properties) {
                type.addProperty(propertyHolder.createProperty(namespace, type));
            }
            // Objects that fail to build return null and are left out rather than stopping the
            // type.
            for (ObjectHolder objectHolder : instances) {
                DataObject instance = objectHolder.createObject(namespace, type);
                if (instance != null) {
                    type.addInstance(instance);
                }
            }
        } else {
            LOG.warn("Super type not found: " + superTypeName + " for type: " + namespace.getName() + ':' + name);
        }
        return type;
    }
}
