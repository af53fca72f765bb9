package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements a base class for an element which supports annotations.
 */

public abstract class AnnotatedElement extends BaseDataObject
{
    /**
     * This holds the namespace for the annotation properties.
     */

    protected final String namespace;

    /**
     * This holds the values of the annotations. The key is the name of the annotation property.
     */

    protected final Map<String, Object> annotations = new HashMap<String, Object>(4);

    /**
     * This constructs an instance of the element providing only the namespace.
     *
     * @param namespace
     *            the namespace for the annotations
     */

    protected AnnotatedElement(@NotNull final String namespace)
    {
        this.namespace = namespace;
    }

    /**
     * This constructs an instance of the element providing the type and the namespace.
     *
     * @param type
     *            the type of the data object
     * @param namespace
     *            the namespace for the annotations
     */

    protected AnnotatedElement(@NotNull final Type type, @NotNull final String namespace)
    {
        // Every element built with a type gets data source type "types", id "default" and no
        // container. So equals and hashCode tell such elements apart only by type and unique id.
        super(type, "types", "default", null, null);
        this.namespace = namespace;
    }

    @Nullable
    public abstract Object getAnnotation(@NotNull String name);

    /**
     * A null value removes the annotation instead of storing null, so the map never holds null
     * values.
     */
    public void setAnnotation(@NotNull final String name, @Nullable final Object value)
    {
        if (value == null)
        {
            annotations.remove(name);
        }
        else
        {
            final Property property = type.getProperty(name);

            final Type valueType = property.getValueType();
            if (valueType == null)
            {
                throw new IllegalArgumentException("Failed to get valueType for property: " +
                                                   type.getQualifiedName() +
                                                   ':' +
                                                   name);
            }

            final Class<?> instanceClass = valueType.getInstanceClass();

            final boolean isList = (value instanceof List);

            // For a many-valued property only the list itself is checked. Its elements are not
            // tested against the instance class.
            if (property.isMany())
            {
                if (!isList)
                {
                    throw new IllegalArgumentException("The value for the annotation '" +
                                                       name +
                                                       "' must be a list of: " +
                                                       instanceClass.getName());
                }
            }
            else
            {
                // A List is rejected for a single-valued property even when the instance class
                // would accept it.
                if (isList || !instanceClass.isInstance(value))
                {
                    throw new IllegalArgumentException("The value for the annotation '" +
                                                       name +
                                                       "' must be an instance of: " +
                                                       instanceClass.getName());
                }
            }

            annotations.put(name, value);
        }
    }

    @NotNull
    public Property getAnnotationProperty(@NotNull final String name)
    {
        return type.getProperty(name);
    }

    public Collection<Property> getAnnotationProperties()
    {
        return type.getProperties();
    }

    /**
     * This attempts to locate a type using the specified name.
     *
     * @param typeName
     *            the name for the type
     *
     * @return the resolved type, or <code>null</code> if none was found
     */

    @Nullable
    protected Type findType(@NotNull final String typeName)
    {
        // Only the first colon splits the name: "a:b:c" looks up name "b:c" in namespace "a". A
        // name with no colon is looked up in this element's namespace.
        final int i = typeName.indexOf(':');

        final String ns = (i == -1) ? namespace : typeName.substring(0, i);
        final String n = (i == -1) ? typeName : typeName.substring(i + 1);

        return TypeRegistry.getType(ns, n);
    }
}
