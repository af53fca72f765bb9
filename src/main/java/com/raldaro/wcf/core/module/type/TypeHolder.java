package com.raldaro.wcf.core.module.type;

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

/**
 * A type holder used by the data objects module while parsing data object module files.
 *
 */
@SuppressWarnings("deprecation")
public class TypeHolder {

    /**
     * The log.
     */
    private static final Log LOG = LogFactory.getLog(TypeHolder.class);

    /**
     * The name space for this {@link TypeHolder}.
     */
    private final Namespace namespace;

    /**
     * The name for this {@link TypeHolder}.
     */
    private final String name;

    /**
     * The super {@link Type} name for this {@link TypeHolder}.
     */
    private final String superTypeName;

    /**
     * This {@link com.raldaro.wcf.data.wcfdo.Type}'s instance class name.
     */
    private final String instanceClassName;

    /**
     * The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s annotation property holders.
     */
    private final List<PropertyHolder> annotationProperties = new ArrayList<PropertyHolder>();

    /**
     * The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s annotation value holders.
     */
    private final List<ValueHolder> annotationValues = new ArrayList<ValueHolder>();

    /**
     * The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s property holders.
     */
    private final List<PropertyHolder> properties = new ArrayList<PropertyHolder>();

    /**
     * The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s object holders.
     */
    private final List<ObjectHolder> instances = new ArrayList<ObjectHolder>();

    /**
     * Constructs a new {@link TypeHolder}
     *
     * @param namespace         The name space for this {@link TypeHolder}.
     * @param name              The name of the {@link Type}.
     * @param superTypeName     The name of the super{@link Type}.
     * @param instanceClassName The name of the instance classname.
     */
    public TypeHolder(@NotNull Namespace namespace, @NotNull String name, @Nullable String superTypeName,
                      @Nullable String instanceClassName) {
        this.namespace = namespace;
        this.name = name;
        this.superTypeName = superTypeName;
        this.instanceClassName = instanceClassName;
    }

    /**
     * Gets the {@link TypeHolder#name}.
     *
     * @return The {@link TypeHolder#name}.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Adds a annotation property holder to this holder.
     *
     * @param property The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s annotation property.
     */
    public void addAnnotationProperty(@NotNull PropertyHolder property) {
        annotationProperties.add(property);
    }

    /**
     * Add an annotation value holder to this holder
     *
     * @param value The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s annotation value.
     */
    public void addAnnotationValue(@NotNull ValueHolder value) {
        annotationValues.add(value);
    }

    /**
     * Add an property holder to this holder.
     *
     * @param property The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s property.
     */
    public void addProperty(@NotNull PropertyHolder property) {
        properties.add(property);
    }

    /**
     * Add an object holder to this holder.
     *
     * @param instance The list of the {@link com.raldaro.wcf.data.wcfdo.Type}'s object instances.
     */
    public void addInstance(@NotNull ObjectHolder instance) {
        instances.add(instance);
    }

    /**
     * Creates the {@link Type}.
     *
     * @param stringLoader The string loader to use when loading resources.
     * @return The new {@link Type}.
     * @throws DataSourceException if the {@link Type} cannot be created.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public StdType createType(@NotNull StringLoader stringLoader) throws DataSourceException {

        // Get the super type
        StdType superType;
        // With no super type name, the type extends TypeRegistry.WCF_OBJECT. A named super type
        // must already be findable, either in this namespace or in the registry.
        if (superTypeName == null) {
            superType = (StdType) TypeRegistry.WCF_OBJECT;
        } else {
            // The cast requires every resolved super type to be a StdType.
            superType = (StdType) HolderUtils.findType(namespace, superTypeName);
        }

        // Create the new type
        StdType newType = null;
        if (superType != null) {
            newType = superType.subtype(name, namespace.getName(), instanceClassName, stringLoader,
                    getClass().getClassLoader());
            // Annotation properties are defined on the meta type. They must be added before the
            // annotation values below, because those values are parsed against them.
            StdType metaType = (StdType) newType.getType();

            // Set the annotation properties
            for (PropertyHolder propertyHolder : annotationProperties) {
                // A DataSourceException here abandons the whole type, including its instances.
                metaType.addProperty(propertyHolder.createProperty(namespace, metaType));
            }

            // Set the annotation values
            for (ValueHolder valueHolder : annotationValues) {
                newType.setAnnotation(valueHolder.getName(), valueHolder.getValue(namespace, metaType));
            }

            // Set the properties
            for (PropertyHolder propertyHolder : properties) {
                // Properties must exist before instances are built, since each ObjectHolder parses
                // its values against the new type's properties.
                newType.addProperty(propertyHolder.createProperty(namespace, newType));
            }

            // Create the instances
            for (ObjectHolder objectHolder : instances) {
                // An instance that cannot be built is left out; the type is still returned.
                DataObject instance = objectHolder.createObject(namespace, newType);
                if (instance != null) {
                    newType.addInstance(instance);
                }
            }
        } else {
            // With no super type, null is returned and no annotations, properties or instances are
            // processed.
            LOG.warn("Super type not found: " + superTypeName);
        }
        return newType;
    }
}
