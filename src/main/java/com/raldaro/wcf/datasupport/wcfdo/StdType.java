/*
 * Describes a type: its name inside a namespace, an optional supertype, the Java class its
 * instances map to, its declared properties, and static instances keyed by a key property.
 * Annotation and property lookups fall back up the supertype chain. Derived values are computed on
 * first use and cached: the qualified name, instance class, merged property list, public property
 * list and hash code. Equality and hashing depend only on the qualified name "namespace:name".
 * subtype builds a matching meta type before building the subtype itself, and JiBX marshalling is
 * handed to the marshaller registered under this class name.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Standard implementation of Type.
 */
public class StdType extends AnnotatedElement implements Type, IMarshallable, IUnmarshallable {
    public static final String KEY_PROPERTY_ANNOTATION = "keyProperty";
    private String name;
    private String qualifiedName;
    private Type superType;
    private String instanceClassName;
    private Class<?> instanceClass;
    private final StringLoader stringLoader;
    private final ClassLoader classLoader;
    private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
    private Collection<Property> allProperties;
    private Collection<Property> publicProperties;
    private Map<Object, DataObject> instances;
    private int hashCode;

    /**
     * Takes the instance class as a name that is resolved lazily; subtype reaches this constructor
     * by passing a null cast to String.
     */
    private StdType(@NotNull final StdType type, @NotNull final String namespace, @NotNull final String name,
                    @NotNull final Type superType, @Nullable final String instanceClassName,
                    @NotNull final StringLoader stringLoader, @NotNull final ClassLoader classLoader) {
        super(type, namespace);
        this.name = name;
        this.superType = superType;
        this.instanceClassName = instanceClassName;
        this.stringLoader = stringLoader;
        this.classLoader = classLoader;
    }

    /**
     * Takes an already loaded instance class, so getInstanceClass never needs to load anything.
     */
    StdType(@NotNull final StdType type, @NotNull final String namespace, @NotNull final String name,
            @Nullable final Type superType, @Nullable final Class<?> instanceClass,
            @NotNull final StringLoader stringLoader, @NotNull final ClassLoader classLoader) {
        super(type, namespace);
        this.name = name;
        this.superType = superType;
        this.instanceClass = instanceClass;
        this.stringLoader = stringLoader;
        this.classLoader = classLoader;
    }

    /**
     * No meta type is passed to the superclass here; setType assigns one afterwards.
     */
    StdType(@NotNull final String namespace, @NotNull final String name,
            @NotNull final StringLoader stringLoader, @NotNull final ClassLoader classLoader) {
        super(namespace);
        this.name = name;
        this.stringLoader = stringLoader;
        this.classLoader = classLoader;
    }
    
    @NotNull
    public String getUniqueId() {
        return getQualifiedName();
    }

    void setType(@NotNull final StdType type) {
        this.type = type;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getQualifiedName() {
        // Built once and cached, so namespace "core" and name "Item" always give "core:Item".
        if (qualifiedName == null) {
            qualifiedName = namespace + ':' + name;
        }
        return qualifiedName;
    }

    @NotNull
    public String getName(@NotNull final Locale locale) {
        // The key has the form "type.<name>.name", with the plain name as the fallback.
        final String key = "type." + name + ".name";
        final String s = getString(locale, key, name);
        assert s != null;
        return s;
    }

    @NotNull
    public String getDescription(@NotNull final Locale locale) {
        final String key = "type." + name + ".description";
        final String s = getString(locale, key, name);
        assert s != null;
        return s;
    }

    @NotNull
    public String getNamespace() {
        return namespace;
    }

    public Type getSuperType() {
        return superType;
    }

    void setSuperType(final Type superType) {
        this.superType = superType;
    }

    @NotNull
    public Class<?> getInstanceClass() {
        // The resolved class is cached. Types without a class name delegate to their supertype on
        // every call and cache nothing.
        if (instanceClass == null) {
            if (instanceClassName == null) {
                return superType.getInstanceClass();
            } 
            try {
                // Loaded and initialized through this type's own class loader; a missing class is
                // rethrown as IllegalStateException.
                instanceClass = Class.forName(instanceClassName, true, classLoader);
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException("Cannot find class: " + instanceClassName, e);
            }
        }
        return instanceClass;
    }
    
    String getInstanceClassName() {
        return instanceClassName;
    }
    
    @Override
    @Nullable
    public Object getAnnotation(@NotNull final String annotationName) {
        Object value = super.getAnnotation(annotationName);
        // The supertype is consulted only when this type's own value is null, and only if the
        // supertype is a StdType. Because the supertype does the same, the lookup walks the whole
        // StdType chain.
        if (value == null) {
            // fall back to the annotations of a StdType supertype
            if (superType != null && superType instanceof StdType) {
                value = superType.getAnnotation(annotationName);
            }
        }
        return value;
    }
    
    @NotNull
    public Collection<Property> getDeclaredProperties() {
        return properties.values();
    }

    public void clearDeclaredProperties() {
        properties.clear();
    }
    
    @NotNull
    public Collection<Property> getProperties() {
        if (allProperties == null) {
            if (superType == null) {
                // Without a supertype this is a live view, so properties added later still appear.
                allProperties = properties.values();
            } else {
                // all properties are inherited; declared ones take precedence
                final Map<String, Property> map = new LinkedHashMap<String, Property>(properties);
                // Declared properties come first and inherited ones follow. For example, declared
                // {a} over a supertype with {a, b} gives [own a, inherited b]. The merged
                // collection is built once, so later changes to either level are not reflected.
                for (final Property p : superType.getProperties()) {
                    if (!map.containsKey(p.getName())) {
                        map.put(p.getName(), p);
                    }
                }
                allProperties = map.values();
            }
        }
        return allProperties;
    }

    @NotNull
    public Collection<Property> getPublicProperties() {
        if (publicProperties == null) {
            // Filtered from the merged list with isPrivate and cached the same way.
            final List<Property> list = new ArrayList<Property>();
            for (final Property p : getProperties()) {
                if (!p.isPrivate()) {
                    list.add(p);
                }
            }
            publicProperties = list;
        }
        return publicProperties;
    }
    
    @NotNull
    public Property getProperty(@NotNull final String propertyName) {
        final Property p = findProperty(propertyName);
        // Unlike findProperty, a missing name is an error here, reported with the qualified type
        // name.
        if (p == null) {
            throw new IllegalArgumentException("Type '" + getQualifiedName() + "' does not have a property with the name '" +
                                                       propertyName + '\'');
        }
        return p;
    }

    @Nullable
    public Property findProperty(@NotNull final String propertyName) {
        Property p = properties.get(propertyName);
        if (p == null && superType != null) {
            // Declared properties shadow inherited properties of the same name.
            p = superType.findProperty(propertyName);
        }
        return p;
    }

    public void addProperty(@NotNull final Property property) {
        // A property with an existing name replaces the old one but keeps its original position in
        // the map.
        properties.put(property.getName(), property);
    }

    @NotNull
    public Collection<DataObject> getInstances() {
        // Returns an empty list when no instance was ever added; otherwise returns the live values
        // view.
        return instances != null ? instances.values() : Collections.<DataObject>emptyList();
    }

    @Nullable
    public DataObject getInstance(@NotNull final Object key) {
        // Stored keys are strings, so the key is converted with toString; both 3 and "3" find the
        // same instance.
        return instances == null ? null : instances.get(key.toString());
    }

    public void addInstance(@NotNull final DataObject instance) {
        if (instances == null) {
            instances = new LinkedHashMap<Object, DataObject>(4);
        }

        final String keyProperty = (String)getAnnotation(StdType.KEY_PROPERTY_ANNOTATION);
        // Without a key annotation the key is the insertion index, so instances get "0", "1" and
        // so on. An instance with an existing key replaces the earlier one.
        final Object key = keyProperty == null ? Integer.valueOf(instances.size()) : instance.get(keyProperty, null);
        if (key == null) {
            throw new IllegalArgumentException("The value of the key property '" + keyProperty + "' is null");
        }
        instances.put(key.toString(), instance);
    }

    public void clearInstances() {
        // The map is kept and only emptied.
        if (instances != null) {
            instances.clear();
        }
    }

    @NotNull
    public Collection<Type> getInterfaces() {
        return Collections.emptyList();
    }

    /**
     * Only enum types are comparable, which matches StdDataObject.compareTo throwing for anything
     * else.
     */
    public boolean isComparable() {
        return isEnum();
    }

    public boolean isEnum() {
        return TypeSupport.isAssignableFrom(TypeRegistry.WCF_ENUM, this);
    }

    public int getWeight() {
        // A missing "sortWeight" counts as 0. StdDataObject.compareTo uses this weight to order
        // enum values of different types.
        final Integer weight = (Integer)getAnnotation("sortWeight");
        return weight == null ? 0 : weight;
    }
    
    public boolean isReloadable() {
        // Only a Boolean.TRUE value counts; if the annotation is missing, the result is false.
        return getAnnotation("reloadable") == Boolean.TRUE;
    }

    public boolean isHiddenInQueryTypeList() {
        // Both hidden checks read the same "private" annotation, so they always agree.
        return getAnnotation("private") == Boolean.TRUE;
    }

    public boolean isHiddenInContextTypeList() {
        return getAnnotation("private") == Boolean.TRUE;
    }

    @Nullable
    public String getString(@NotNull final Locale locale, @NotNull final String key, @Nullable final String fallback) {
        return stringLoader.getString(locale, key, fallback);
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }

    @NotNull
    public StdType subtype(@NotNull final String subtypeName, @NotNull final String namespaceName,
            @Nullable final String subtypeInstanceClassName, @NotNull final StringLoader subtypeStringLoader, @NotNull final ClassLoader subtypeClassLoader) {
        // The meta type is named "Meta" plus the subtype name and is typed by WCF_TYPE. Its
        // supertype is this type's own meta type, and it has no instance class. For example,
        // subtype("Item", "core", ...) gives the meta type "core:MetaItem" and the type
        // "core:Item", whose supertype is this type.
        final StdType metaType = new StdType((StdType)TypeRegistry.WCF_TYPE, namespaceName, "Meta" + subtypeName, type,
                (String)null, subtypeStringLoader, subtypeClassLoader);
        return new StdType(metaType, namespaceName, subtypeName, this, subtypeInstanceClassName, subtypeStringLoader, subtypeClassLoader);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StdType)) {
            return false;
        }

        final StdType stdType = (StdType)o;

        // Two types with the same namespace and name are equal whatever their properties, which
        // keeps this consistent with hashCode.
        return getQualifiedName().equals(stdType.getQualifiedName());
    }

    @Override
    public int hashCode() {
        // Zero marks a hash that has not been computed yet, so a qualified name whose hash is 0 is
        // recomputed on every call.
        if (hashCode == 0) {
            hashCode = makeHashCode();
        }
        return hashCode;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
        // "instanceClass" returns the class name, which is null for types built from a Class.
        // "staticInstances" is null when none were added, unlike the empty list from getInstances.
        // "properties" returns a copy of the merged list. Any other name goes to the superclass.
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getQualifiedName();
        } else if ("name".equals(propertyName)) {
            return locale == null ? name : getName(locale);
        } else if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        } else if ("properties".equals(propertyName)) {
            return new ArrayList<Property>(getProperties());
        } else if ("supertype".equals(propertyName)) {
            return getSuperType();
        } else if ("namespace".equals(propertyName)) {
            return TypeRegistry.getNamespace(namespace);
        } else if ("instanceClass".equals(propertyName)) {
            return instanceClassName;
        } else if ("staticInstances".equals(propertyName)) {
            return instances == null ? null : new ArrayList<DataObject>(instances.values());
        } else if ("enumeration".equals(propertyName)) {
            return isEnum();
        }

        return super.get(property, locale, timeRange);
    }

    private int makeHashCode() {
        return getQualifiedName().hashCode();
    }
    
    /**
     * Lists the JiBX binding factories, separated by "|" with a "|" at each end.
     */
    public final static String JiBX_bindingList = "|com.raldaro.wcf.datasupport.wcfdo.JiBX_standardFactory"
        + "|com.raldaro.wcf.datasupport.wcfdo.JiBX_moduleTypesFactory"
        + "|com.raldaro.wcf.datasupport.wcfdo.JiBX_dynamic_typesFactory"
        + "|";
    /* JiBX marshalling code for class */
    public void marshal(IMarshallingContext ictx) throws JiBXException {
        // Marshalling is handed to the marshaller that the context holds for this class name.
        ictx.getMarshaller("com.raldaro.wcf.datasupport.wcfdo.StdType").marshal(this, ictx);
    }
    public String JiBX_getName() {
        return "com.raldaro.wcf.datasupport.wcfdo.StdType";
    }
    
    /* JiBX unmarshalling code for class */
    public String JiBX_className() {
        return "com.raldaro.wcf.datasupport.wcfdo.StdType";
    }

    public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
        // Unmarshalling is handed to the unmarshaller that the context holds for this class name.
        ictx.getUnmarshaller("com.raldaro.wcf.datasupport.wcfdo.StdType").unmarshal(this, ictx);
    }
}
