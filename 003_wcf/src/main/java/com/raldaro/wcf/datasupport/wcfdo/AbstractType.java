/*
 * Holds a type's name, namespace, supertype, instance class and declared properties, and answers
 * property lookups that include inherited ones. addProperty puts declared properties into a single
 * map. The first lookup builds a merged map that also holds the supertype's properties, with
 * declared ones taking precedence, and caches it. The public-only view is derived from that merged
 * map and is cached as well. The instance class is resolved from its name on first request, and
 * equality and hashing use only the name and namespace.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract base type for implementations of the type interface
 *
 *
 * @param <T> The 'this' type
 * @param <P> The Property type
 */
public abstract class AbstractType<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> implements SimpleType<T, P> {

    private static final char NAMESPACE_SEPARATOR = ':';
    protected String name;
    protected String namespace;

    // supertype

    protected T superType;

    protected String superTypeName;
    protected String superTypeNamespace;

    // Instance class name - may not be loaded yet.
    protected String instanceClassName;
    private Class<?> instanceClass;

    /**
     * Holds only the declared properties, keyed by each property's name; adding a property under
     * an existing name replaces the earlier entry.
     */
    protected Map<String, P> properties = new CaseInsensitiveMap<String, P>(true);
    /**
     * Built once inside getMapProperties under a lock; it is volatile so that other threads see
     * the finished map after the unlocked null check.
     */
    private volatile Map<String, P> allProperties;
    /**
     * The merged map minus private properties, built lazily by getPublicProperties.
     */
    protected Map<String, P> publicProperties;

    protected boolean comparable;

    private String qualifiedName;
    private int hashCode = 0;

    // ==================== CONSTRUCTOR METHOD ==============================
    protected AbstractType() {

    }

    // ========================== SETTERS ====================================
    public void setSuperType(String name) {
		// A null name is ignored. Without a colon the supertype is placed in this type's namespace
		// as known at call time: "Base" in namespace "ns" gives "ns" and "Base", while
		// "other:Base" gives "other" and "Base".
		if (name != null) {
			int i = name.indexOf(NAMESPACE_SEPARATOR);
			if (i == -1) {
				this.superTypeNamespace = namespace;
				this.superTypeName = name;
			} else {
				this.superTypeNamespace = name.substring(0, i);
				this.superTypeName = name.substring(i + 1);
			}
		}

    }

    /**
     * Copies the name and namespace from the given type, so both setSuperType variants leave these
     * fields in the same form.
     */
    public void setSuperType( T superType ) {
        this.superType = superType;
        this.superTypeNamespace = superType.getNamespace();
        this.superTypeName = superType.getName();
    }

    public final void setNamespace( String namespace ) {
        this.namespace = namespace;

        // Default superType namespace to current namespace
        if( this.superTypeNamespace == null ) {
            superTypeNamespace = namespace;
        }
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    // ========================= Getters =====================================
    @Override
    @NotNull
    public String getNamespace() {
        return namespace;
    }

    @Override
    @NotNull
    public Class<?> getInstanceClass() {
        // The class is loaded and initialized through the thread's context class loader. A missing
        // class becomes an IllegalStateException with the ClassNotFoundException as its cause.
        if( instanceClass == null ) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                instanceClass = Class.forName( instanceClassName, true, loader );
            }
            catch( ClassNotFoundException e ) {
                throw new IllegalStateException( "Cannot find class: " + instanceClassName + ". ", e );
            }
        }
        return instanceClass;
    }

    /**
     * Set the java class for this type.
     *
     * @param instanceClass The class to store
     */
    public final void setInstanceClass( Class<?> instanceClass ) {
        this.instanceClass = instanceClass;
    }

    /**
     * Gets all the properties, including inherited ones
     *
     * @return The collection
     */
    @Override
    @NotNull
    public Collection<P> getProperties() {
        return getMapProperties().values();
    }

    @Override
    @NotNull
    public Collection<P> getPublicProperties() {
        if( this.publicProperties == null ) {
            Map<String, P> tempMap = new CaseInsensitiveMap<String, P>(true);
            for( Map.Entry<String, P> entry : getMapProperties().entrySet() ) {
                if( !entry.getValue().isPrivate() ) {
                    tempMap.put( entry.getKey(), entry.getValue() );
                }
            }
            this.publicProperties = tempMap;
        }
        return this.publicProperties.values();
    }

    @Override
    @NotNull
    public Collection<P> getDeclaredProperties() {
        return properties.values();
    }

    @SuppressWarnings({"unchecked"})
    protected Map<String, P> getMapProperties() {
        if( allProperties == null ) {
            synchronized( this ) {
                // The second check inside the lock means only one thread builds the merged map.
                if( allProperties == null ) {
                    T t = getSuperType();
                    if( t == null ) {
                        // Without a supertype the declared map itself is used, so properties added
                        // later still appear. With a supertype the merged map is a copy, and later
                        // addProperty calls do not show up in it.
                        allProperties = properties;
                    }
                    else {
                        Map<String, P> tmp = new CaseInsensitiveMap<String, P>(true, properties);
                        for( P p : t.getProperties() ) {
                            String n = p.getName();
                            P p1 = tmp.remove( n );
                            // When this type and its supertype both declare a name such as "id",
                            // the merged map holds this type's "id" instead of the inherited one.
                            tmp.put( n, (p1 != null) ? p1 : p );
                        }
                        allProperties = tmp;
                    }
                }
            }
        }

        return allProperties;
    }

    @Override
    @NotNull
    public P getProperty( @NotNull String propertyName ) {
        // Unlike findProperty, which returns null, a missing name raises IllegalArgumentException
        // naming the type.
        P property = findProperty(propertyName);
        if( property == null ) {
            throw new IllegalArgumentException( "Type '" + toString() + "' does not have a " +
                                                      "property with the name '" + propertyName + '\'' );
        }
        return property;
    }

    @Override
    @Nullable
    public P findProperty( @NotNull String propertyName ) {
        return getMapProperties().get( propertyName );
    }

    public boolean hasProperty( @NotNull String propertyName ) {
        return getMapProperties().containsKey( propertyName );
    }

    public void addProperty( P property ) {
        if( property == null ) {
            throw new IllegalArgumentException( "Can't add a property that is null to type " + toString() );
        }
        properties.put( property.getName(), property );
    }

    public String getInstanceClassName() {
        return instanceClassName;
    }

    public void setInstanceClassName( String instanceClassName ) {
        this.instanceClassName = instanceClassName;
    }

    // ==================== OVERRIDES ==========================
    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( !(o instanceof AbstractType) ) return false;

        AbstractType that = (AbstractType) o;

        // Types from different subclasses count as equal when their name and namespace match; both
        // fields must be non-null here.
        if( !name.equals( that.name ) ) return false;
        if( !namespace.equals( that.namespace ) ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // The hash is cached after the first call, so the name and namespace should be set before
        // the type is hashed.
        if( hashCode == 0 ) {

            hashCode = makeHashCode();

        }

        return hashCode;

    }

    /**
     * Unlike equals, this tolerates null fields; it combines name and namespace with factor 29.
     */
    private int makeHashCode() {

        int result;

        result = (name != null ? name.hashCode() : 0);

        result = 29 * result + (namespace != null ? namespace.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {

        return namespace + ':' + name;
    }

    @Override
    public boolean isComparable() {
        // Whether the type is comparable is decided by isEnum alone.
        return isEnum();
    }

    @Override
    @NotNull
    public String getQualifiedName() {
        if (this.qualifiedName == null) {
            // Cached on first call, so it reflects the name and namespace at that moment, for
            // example "ns:Order".
            this.qualifiedName = namespace + ':' + name;
        }

        return this.qualifiedName;
    }

    @Override
    public int getWeight() {
        return 0;
    }
}
