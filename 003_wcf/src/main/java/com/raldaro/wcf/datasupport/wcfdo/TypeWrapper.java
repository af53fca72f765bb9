/*
 * Presents a wrapped Type as a data object of type WCF_TYPE in the "types" collection, so type
 * metadata can be read through the generic data object property access. The get override maps
 * property names to the wrapped type's metadata, and wraps nested properties, the supertype and
 * the subtypes so they come back as data objects too. Every Type interface method hands its call
 * straight to the wrapped type without wrapping its result.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeWrapper extends BaseDataObject implements Type {
    private final Type wrappedType;

    /**
     * The dataSourceId given here is kept by the base class and reused for every PropertyWrapper
     * and nested TypeWrapper that get creates.
     */
    public TypeWrapper(@NotNull Type wrappedType, @Nullable String dataSourceId) {
        super(TypeRegistry.WCF_TYPE, "types", dataSourceId, null, null);

        this.wrappedType = wrappedType;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        // Using the qualified name as the unique id gives two wrappers of the same type the same
        // id, matching the value get returns for "uniqueId".
        return wrappedType.getQualifiedName();
    }

    @NotNull
    public Type getWrappedType() {
        return wrappedType;
    }

    @Override

    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        // Dispatch is by exact property name; a name not listed here is looked up as an
        // annotation, so an annotation that shares a listed name is never reached. A null locale
        // reads the default name, while the description falls back to Locale.ROOT because
        // getDescription needs a locale. "instanceClass" yields the class name as a string, and
        // "staticInstances" a new list copied from the instances.
        String propertyName = property.getName();
        if ("uniqueId".equals(propertyName))
            return wrappedType.getQualifiedName();
        else if ("name".equals(propertyName))
            return locale == null ? wrappedType.getName() : wrappedType.getName(locale);
        else if ("description".equals(propertyName))
            return wrappedType.getDescription(locale == null ? Locale.ROOT : locale);
        else if ("properties".equals(propertyName)) {
            Collection<Property> properties = wrappedType.getProperties();
            // A fresh list of new PropertyWrapper objects is built on each read; nothing is cached
            // between calls.
            ArrayList<Object> list = new ArrayList<Object>(properties.size());
            for (Property t : properties)
                list.add(new PropertyWrapper(t, dataSourceId));
            return list;
        } else if ("supertype".equals(propertyName)) {
            Type superType = wrappedType.getSuperType();
            // A supertype that is already a data object, such as another TypeWrapper, is returned
            // as is so it is not wrapped twice; other types get a new wrapper with the same data
            // source id.
            return superType == null ? null : superType instanceof DataObject ? superType : new TypeWrapper(superType, dataSourceId);
        } else if ("subtypes".equals(propertyName)) {
            Collection<? extends Type> subtypes = wrappedType.getSubtypes();
            List<Object> list;
            // No subtypes gives the shared immutable empty list, so callers must not add to the
            // returned list.
            if (subtypes.isEmpty())
                list = Collections.emptyList();
            else {
                list = new ArrayList<Object>(subtypes.size());
                for (Type t : subtypes) {
                    // As with the supertype, only subtypes that are not yet data objects are
                    // wrapped.
                    list.add(t instanceof DataObject ? t : new TypeWrapper(t, dataSourceId));
                }
            }
            return list;
        } else if ("namespace".equals(propertyName)) {
            // The namespace string is resolved through the registry, and the result is null when
            // no namespace is registered under that name.
            Namespace namespace = TypeRegistry.getNamespace(wrappedType.getNamespace());
            return namespace == null ? null : namespace;
        } else if ("instanceClass".equals(propertyName))
            return wrappedType.getInstanceClass().getName();
        else if ("staticInstances".equals(propertyName))
            return new ArrayList<DataObject>(wrappedType.getInstances());
        else
            return wrappedType.getAnnotation(propertyName);
    }

    @Override
    public Object getAnnotation(@NotNull String annotationName) {
        return wrappedType.getAnnotation(annotationName);
    }

    @Override
    @NotNull
    public Collection<? extends DataObject> getInstances() {
        return wrappedType.getInstances();
    }

    @Override
    public DataObject getInstance(@NotNull Object key) {
        return wrappedType.getInstance(key);
    }

    @Override
    @NotNull
    public Collection<? extends Type> getSubtypes() {
        // Returns the raw subtypes, unlike the "subtypes" property, which wraps each one.
        return wrappedType.getSubtypes();
    }

    @Override
    public boolean isReloadable() {
        return wrappedType.isReloadable();
    }

    @Override
    public boolean isHiddenInQueryTypeList() {
        return wrappedType.isHiddenInQueryTypeList();
    }

    @Override
    public boolean isHiddenInContextTypeList() {
        return wrappedType.isHiddenInContextTypeList();
    }

    /**
     * Unlike the "supertype" property read through get, this returns the raw supertype, not a
     * wrapper.
     */
    @Override
    public Type getSuperType() {
        return wrappedType.getSuperType();
    }

    @Override
    @NotNull
    public Collection<Type> getInterfaces() {
        return wrappedType.getInterfaces();
    }

    @Override
    @NotNull
    public String getName() {
        return wrappedType.getName();
    }

    @Override
    @NotNull
    public String getName(@NotNull Locale locale) {
        return wrappedType.getName(locale);
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return wrappedType.getDescription(locale);
    }

    @Override
    @NotNull
    public String getNamespace() {
        return wrappedType.getNamespace();
    }

    @Override
    @NotNull
    public Class<?> getInstanceClass() {
        return wrappedType.getInstanceClass();
    }

    @Override
    @NotNull
    public Collection<Property> getProperties() {
        return wrappedType.getProperties();
    }

    @Override
    @NotNull
    public Collection<Property> getPublicProperties() {
        return wrappedType.getPublicProperties();
    }

    @Override
    @NotNull
    public Collection<Property> getDeclaredProperties() {
        return wrappedType.getDeclaredProperties();
    }

    @Override
    @NotNull
    public Property getProperty(@NotNull String propertyName) {
        return wrappedType.getProperty(propertyName);
    }

    @Override
    public Property findProperty(@NotNull String propertyName) {
        return wrappedType.findProperty(propertyName);
    }

    @Override
    public boolean isComparable() {
        return wrappedType.isComparable();
    }

    @Override
    @NotNull
    public String getQualifiedName() {
        return wrappedType.getQualifiedName();
    }

    @Override
    public boolean isEnum() {
        return wrappedType.isEnum();
    }

    @Override
    public int getWeight() {
        return wrappedType.getWeight();
    }
}
