package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type is itself an annotated element: its type is a meta type whose properties define which
 * annotations this type accepts. Two types are equal when their qualified names are equal.
 */
public class StdType extends AnnotatedElement implements Type {
    public static final String KEY_PROPERTY_ANNOTATION = "keyProperty";

    // type attributes
    private String name;

    private String qualifiedName;

    private Type superType;

    private String instanceClassName;

    private Class<?> instanceClass;

    private final StringLoader stringLoader;

    private final Map<String, Property> properties = new LinkedHashMap<>();

    private Collection<Property> allProperties;

    private Collection<Property> publicProperties;

    private Map<Object, DataObject> instances;

    private final List<Reference<Type>> subtypes = new ArrayList<>();

    // internal
    private final ClassLoader loader;

    private int hashCode;

    /**
     * Constructs StdType.
     * 
     * @param type The type of this type object.
     * @param namespace The namespace containing this object.
     * @param name The name of this object.
     * @param superType The super type.
     * @param instanceClassName The class name of the instances.
     * @param stringLoader The string loader to use to get translatable strings.
     * @param loader The class loader to use to load the instance class.
     */
    private StdType(@NotNull final StdType type, @NotNull final String namespace, @NotNull final String name, @NotNull final Type superType, @Nullable final String instanceClassName, @NotNull final StringLoader stringLoader, @NotNull final ClassLoader loader) {
        super(type, namespace);
        this.name = name;
        this.superType = superType;
        this.instanceClassName = instanceClassName;
        this.stringLoader = stringLoader;
        this.loader = loader;
    }

    /**
     * Constructs StdType.
     * 
     * @param type The type of this type object.
     * @param namespace The namespace containing this object.
     * @param name The name of this object.
     * @param superType The super type.
     * @param instanceClass The class of the instances.
     * @param stringLoader The string loader to use to get translatable strings.
     */
    StdType(@NotNull final StdType type, @NotNull final String namespace, @NotNull final String name, @Nullable final Type superType, @Nullable final Class<?> instanceClass, @NotNull final StringLoader stringLoader) {
        super(type, namespace);
        this.name = name;
        this.superType = superType;
        this.instanceClass = instanceClass;
        this.stringLoader = stringLoader;
        this.loader = null;
        if (instanceClass != null) {
            instanceClassName = instanceClass.getName();
        }
    }

    /**
     * The constructor used for types whose type is set later through {@link #setType(StdType)}.
     * 
     * @param namespace The namespace.
     * @param name The name of the type.
     * @param stringLoader A loader for translatable strings.
     * @param loader The loader for Java classes.
     */
    StdType(@NotNull final String namespace, @NotNull final String name, @NotNull final StringLoader stringLoader, @NotNull final ClassLoader loader) {
        // The meta type and the supertype stay null until setType and setSuperType are called.
        super(namespace);
        this.name = name;
        this.stringLoader = stringLoader;
        this.loader = loader;
    }

    @Override
    @NotNull
    public String getUniqueId() {
        return this.getQualifiedName();
    }

    void setType(@NotNull final StdType type) {
        this.type = type;
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    @Override
    @NotNull
    public String getQualifiedName() {
        // Cached on first use, so namespace and name must be set before. Example: namespace "wcf"
        // and name "Host" give "wcf:Host".
        if (this.qualifiedName == null) {
            this.qualifiedName = this.namespace + ':' + this.name;
        }
        return this.qualifiedName;
    }

    @Override
    @NotNull
    public String getName(@NotNull final Locale locale) {
        // Example: type "Host" looks up "type.Host.name" and falls back to the bare name.
        final String key = "type." + this.name + ".name";
        final String s = getString(locale, key, this.name);
        assert s != null;
        return s;
    }

    @Override
    @NotNull
    public String getDescription(@NotNull final Locale locale) {
        final String key = "type." + this.name + ".description";
        final String s = getString(locale, key, this.name);
        assert s != null;
        return s;
    }

    @Override
    @NotNull
    public String getNamespace() {
        return this.namespace;
    }

    @Override
    public Type getSuperType() {
        return this.superType;
    }

    void setSuperType(final Type superType) {
        this.superType = superType;
    }

    @Override
    @NotNull
    public Class<?> getInstanceClass() {
        // Resolved lazily and cached. With no class name the supertype's class is used, which
        // needs a non-null supertype. A missing class is not cached, so every later call retries
        // and throws again. forName with initialize set to true runs the class's static
        // initialisers.
        if (this.instanceClass == null) {
            if (this.instanceClassName == null) {
                return this.superType.getInstanceClass();
            }
            try {
                this.instanceClass = Class.forName(this.instanceClassName, true, this.loader);
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException("Cannot find class: " + this.instanceClassName, e);
            }
        }
        return this.instanceClass;
    }

    String getInstanceClassName() {
        return this.instanceClassName;
    }

    @Override
    @Nullable
    public Object getAnnotation(@NotNull final String annotationName) {
        // Lookup order: an explicit value set on this type wins. Otherwise the meta type's
        // property for the name decides. If the meta type declares that property itself, its
        // default is used; if the meta type inherits it, the value is inherited from this type's
        // supertype. An explicitly stored null counts as unset.
        Object value = this.annotations.get(annotationName);
        if (value == null) {
            final Property annotationProperty = this.type.findProperty(annotationName);
            if (annotationProperty != null) {
                if (annotationProperty.getContainingType() == this.type) {
                    value = annotationProperty.getDefault();
                } else if (this.superType != null && this.superType instanceof StdType) {
                    value = this.superType.getAnnotation(annotationName);
                }
            }
        }
        return value;
    }

    @Override
    @NotNull
    public Collection<Property> getDeclaredProperties() {
        return this.properties.values();
    }

    public void clearDeclaredProperties() {
        this.properties.clear();
        this.allProperties = null;
        this.publicProperties = null;
    }

    @Override
    @NotNull
    public Collection<Property> getProperties() {
        // Cached until clearDeclaredProperties. Neither addProperty nor setSuperType resets it, so
        // all properties must be added before the first call. Without a supertype the cache is the
        // live values view of the declared map.
        if (this.allProperties == null) {
            if (this.superType == null) {
                this.allProperties = this.properties.values();
            } else {
                // need to add all the properties from the super type that have not been overridden
                final Map<String, Property> map = new LinkedHashMap<>(this.properties);
                // Removing and re-adding moves each supertype property to the end, with an
                // overriding declaration keeping the supertype's position. Example: own [b', c]
                // and super [a, b] give [c, a, b'], so new own properties come first.
                for (final Property p : this.superType.getProperties()) {
                    final String n = p.getName();
                    Property p1 = map.remove(n);
                    p1 = p1 != null ? p1 : p;
                    map.put(n, p1);
                }
                this.allProperties = new ArrayList<>(map.values());
            }
        }
        return this.allProperties;
    }

    @Override
    @NotNull
    public Collection<Property> getPublicProperties() {
        if (this.publicProperties == null) {
            final List<Property> list = new ArrayList<>();
            for (final Property p : getProperties()) {
                if (!p.isPrivate()) {
                    list.add(p);
                }
            }
            this.publicProperties = list;
        }
        return this.publicProperties;
    }

    @Override
    @NotNull
    public Property getProperty(@NotNull final String propertyName) {
        final Property p = findProperty(propertyName);
        if (p == null) {
            throw new IllegalArgumentException("Type '" + getQualifiedName() + "' does not have a property with the name '" + propertyName + '\'');
        }
        return p;
    }

    @Override
    @Nullable
    public Property findProperty(@NotNull final String propertyName) {
        Property p = this.properties.get(propertyName);
        if (p == null && this.superType != null) {
            p = this.superType.findProperty(propertyName);
        }
        return p;
    }

    /**
     * Adds a property to this type.
     * 
     * @param property The property.
     */
    public void addProperty(@NotNull final Property property) {
        // A second property with the same name replaces the first but keeps its original position,
        // since LinkedHashMap keeps insertion order on re-put.
        this.properties.put(property.getName(), property);
    }

    @Override
    @NotNull
    public Collection<DataObject> getInstances() {
        return this.instances != null ? this.instances.values() : Collections.<DataObject>emptyList();
    }

    @Override
    @Nullable
    public DataObject getInstance(@NotNull final Object key) {
        // Keys are stored as strings, so an Integer 2 and the string "2" find the same instance.
        return this.instances == null ? null : this.instances.get(key.toString());
    }

    /**
     * Add a static instance for this type. If this type has a {@link #KEY_PROPERTY_ANNOTATION keyProperty} annotation
     * then the key will be determined by calling the get method on this value of this property. If there is no
     * {@link #KEY_PROPERTY_ANNOTATION keyProperty} annotation then the instance will be added to the end of the list.
     * 
     * @param instance The instance to add.
     * 
     * @throws IllegalArgumentException Thrown if the key property is defined but has an null value.
     */
    public void addInstance(@NotNull final DataObject instance) {
        if (this.instances == null) {
            this.instances = new LinkedHashMap<>(4);
        }

        final String keyProperty = (String) getAnnotation(KEY_PROPERTY_ANNOTATION);
        // Without a keyProperty annotation, instances are keyed by insertion index: the first gets
        // "0", the second "1". After clearInstances the numbering restarts at 0. With a key
        // property, an instance whose key is already present replaces the earlier one in place.
        final Object key = keyProperty == null ? this.instances.size() : instance.get(keyProperty, null);
        if (key == null) {
            throw new IllegalArgumentException("The value of the key property '" + keyProperty + "' is null");
        }

        this.instances.put(key.toString(), instance);
    }

    /**
     * Remove all the static instances from this type.
     */
    public void clearInstances() {
        if (this.instances != null) {
            this.instances.clear();
        }
    }

    @Override
    @NotNull
    public Collection<? extends Type> getSubtypes() {
        final List<Type> list = new ArrayList<>(this.subtypes.size());
        // Subtypes are held weakly so registering one does not keep it alive. References already
        // cleared are dropped while iterating, under the list's lock.
        synchronized (this.subtypes) {
            for (final Iterator<Reference<Type>> iterator = this.subtypes.iterator(); iterator.hasNext();) {
                final Type subtype = iterator.next().get();
                if (subtype == null) {
                    iterator.remove();
                } else {
                    list.add(subtype);
                }
            }
        }
        return list;
    }

    @Override
    @NotNull
    public Collection<Type> getInterfaces() {
        return Collections.emptyList();
    }

    @Override
    public boolean isComparable() {
        return isEnum();
    }

    @Override
    public boolean isEnum() {
        return TypeUtils.isSuperType(TypeRegistry.WCF_ENUM, this);
    }

    /**
     * Corresponds to the <code>sortWeight</code> annotation.
     * 
     * @return The weight, or 0 if the annotation is not set.
     */
    @Override
    public int getWeight() {
        // The annotation must hold an Integer, or the cast throws ClassCastException.
        final Integer weight = (Integer) getAnnotation("sortWeight");
        return weight == null ? 0 : weight;
    }

    @Override
    public boolean isReloadable() {
        // Identity comparison: only the canonical Boolean.TRUE instance counts, not another
        // Boolean equal to true.
        return getAnnotation("reloadable") == Boolean.TRUE;
    }

    @Override
    public boolean isHiddenInQueryTypeList() {
        return getAnnotation("private") == Boolean.TRUE;
    }

    @Override
    public boolean isHiddenInContextTypeList() {
        return getAnnotation("private") == Boolean.TRUE;
    }

    /**
     * Gets a translatable string using the string loader of this type.
     * 
     * @param locale The locale to look up the string.
     * @param key The key of the string.
     * @param fallback The fallback value.
     * @return The string or the fallback.
     */
    @Nullable
    public String getString(@NotNull final Locale locale, @NotNull final String key, @Nullable final String fallback) {
        return this.stringLoader.getString(locale, key, fallback);
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }

    /**
     * Creates a new subtype of this type.
     * 
     * @param name The name of the subtype.
     * @param namespaceName The namespace the subtype will be in.
     * @param instanceClassName The class name of all the instances of this type.
     * @param subtypeStringLoader The string loader to use when getting annotation property values from this type.
     * @param loader The class loader used to load the instance class.
     * @return The new subtype.
     */
    @NotNull
    public StdType subtype(@NotNull final String name, @NotNull final String namespaceName, @Nullable final String instanceClassName, @NotNull final StringLoader subtypeStringLoader, @NotNull final ClassLoader loader) {
        // Every subtype gets its own meta type, named "Meta" plus the name ("Host" gives
        // "MetaHost"). Its supertype is this type's meta type, so annotation properties declared
        // for this type also apply to the subtype.
        final StdType metaType = new StdType(TypeRegistry.WCF_TYPE, namespaceName, "Meta" + name, this.type, null, subtypeStringLoader, loader);
        final StdType subtype = new StdType(metaType, namespaceName, name, this, instanceClassName, subtypeStringLoader, loader);
        addSubtype(subtype);
        return subtype;
    }

    public void addSubtype(@NotNull final Type subtype) {
        synchronized (this.subtypes) {
            this.subtypes.add(new WeakReference<>(subtype));
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StdType)) {
            return false;
        }

        final StdType stdType = (StdType) o;

        // Only the qualified names are compared, not the types.
        return getQualifiedName().equals(stdType.getQualifiedName());
    }

    @Override
    public int hashCode() {
        // 0 marks "not yet computed"; a name that really hashes to 0 is just recomputed on each
        // call.
        if (this.hashCode == 0) {
            this.hashCode = makeHashCode();
        }
        return this.hashCode;
    }

    /**
     * {@inheritDoc}
     * 
     * The following additional properties are implemented:
     * <ul>
     * <li><code>properties</code>: all the properties of this type, including the properties of the super type, as defined by the {@link #getProperties()} method.</li>
     * <li><code>namespace</code>: the namespace that contains this type</li>
     * </ul>
     */
    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
        // Built-in properties are answered directly. Any other name is read as an annotation.
        // "name" with a null locale gives the untranslated name, and "description" then uses
        // Locale.ROOT.
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getQualifiedName();
        }
        if ("name".equals(propertyName)) {
            return locale == null ? this.name : getName(locale);
        }
        if ("description".equals(propertyName)) {
            return getDescription(locale == null ? Locale.ROOT : locale);
        }
        if ("properties".equals(propertyName)) {
            return new ArrayList<>(getProperties());
        }
        if ("supertype".equals(propertyName)) {
            return getSuperType();
        }
        if ("subtypes".equals(propertyName)) {
            return getSubtypes();
        }
        if ("namespace".equals(propertyName)) {
            return TypeRegistry.getNamespace(this.namespace);
        }
        if ("instanceClass".equals(propertyName)) {
            return this.instanceClassName;
        }
        if ("staticInstances".equals(propertyName)) {
            return this.instances == null ? Collections.emptyList() : new ArrayList<>(this.instances.values());
        }
        return getAnnotation(propertyName);
    }

    private int makeHashCode() {
        return getQualifiedName().hashCode();
    }

}
