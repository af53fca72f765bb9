/*
 * Holds the metadata of one property of a type: its name, value type name and namespace, whether
 * it is many-valued or a containment, its containing type, default value and private flag.
 * Subclasses fill these fields through the setters, and readers use the interface getters. equals
 * and hashCode depend on the name, the value type name and namespace, the two flags and the
 * containing type, so all of these should be set before instances are compared or hashed.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.SimpleProperty;
import com.raldaro.wcf.data.wcfdo.SimpleType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract base type for implementations of the property interface
 *
 *
 * @param <T> The Type type that this property is used with
 * @param <P> The Property type that this Property implements
 */
public abstract class AbstractProperty<T extends SimpleType<T, P>, P extends SimpleProperty<T, P>> implements SimpleProperty<T, P> {

    private static final Log LOG = LogFactory.getLog( AbstractProperty.class );

    protected String name;
    protected String typeName;
    protected String typeNamespace;

    protected boolean isMany;
    protected boolean isContainment;

    protected T containingType;
    protected Object defaultValue;

    protected boolean privateProperty;

    /**
     * Zero means the hash has not been computed yet; see hashCode.
     */
    private int hashCode = 0;

    // ====================== INTERFACE METHODS =========================

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setTypeName( String typeName ) {
        // A prefixed value such as "ns:Money" sets namespace "ns" and name "Money". An unprefixed
        // value sets only the name and keeps any earlier namespace.
        int i = typeName.indexOf( ':' );
        if( i == -1 ) {
            this.typeName = typeName;
        }
        else {
            this.typeNamespace = typeName.substring( 0, i );
            this.typeName = typeName.substring( i + 1 );
        }
    }

    public void setTypeNamespace( String typeNamespace ) {
        this.typeNamespace = typeNamespace;
    }

    public String getTypeNamespace() {
        return typeNamespace;
    }

    @Override
    public boolean isMany() {
        return isMany;
    }

    public void setMany( boolean isMany ) {
        this.isMany = isMany;
    }

    @Override
    public boolean isReference() {
        // A property is a reference exactly when it is not a containment, so setContainment(false)
        // makes isReference return true.
        return !isContainment;
    }

    @Deprecated
    public boolean isContainment() {
        // At debug level the logged exception carries the caller's stack trace, which shows where
        // the deprecated method is still being called.
        if( LOG.isDebugEnabled() ) {
            LOG.debug( "The method Property.isContainment is deprecated, please use Property.isReference",
                       new UnsupportedOperationException().fillInStackTrace() );
        }
        return isContainment;
    }

    public void setContainment( boolean isContainment ) {
        this.isContainment = isContainment;
    }

    @Override
    public T getContainingType() {
        return containingType;
    }

    public void setContainingType( T type ) {
        this.containingType = type;
    }

    @Override
    @Nullable
    public Object getDefault() {
        return defaultValue;
    }

    @Override
    public boolean isPrivate() {
        return privateProperty;
    }

    public void setDefault( Object defaultValue ) {
        this.defaultValue = defaultValue;
    }

    // ==================== OVERRIDES ==========================
    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( !(o instanceof AbstractProperty) ) return false;

        AbstractProperty that = (AbstractProperty) o;

        if( isContainment != that.isContainment ) return false;
        if( isMany != that.isMany ) return false;
        // The default value and the private flag take no part in equality. The containing type,
        // name, type name and namespace must all be non-null here, or this throws
        // NullPointerException.
        if( !containingType.equals( that.containingType ) ) return false;
        if( !name.equals( that.name ) ) return false;
        if( !typeName.equals( that.typeName ) ) return false;
        if( !typeNamespace.equals( that.typeNamespace ) ) return false;

        return true;
    }

    @Override
    public int hashCode() {

        // The hash is computed on first use and then cached, so setter calls made afterwards do
        // not change it. If the fields happen to hash to 0, the hash is recomputed on every call.
        if( hashCode == 0 ) {

            hashCode = makeHashCode();

        }

        return hashCode;

    }

    private int makeHashCode() {

        int result;

        result = name.hashCode();

        result = 31 * result + typeName.hashCode();

        result = 31 * result + typeNamespace.hashCode();

        // Uses the usual factor-31 combination over the same fields that equals compares, so equal
        // properties get equal hashes.
        result = 31 * result + (isMany ? 1 : 0);

        result = 31 * result + (isContainment ? 1 : 0);

        result = 31 * result + containingType.hashCode();

        return result;
    }

    @Override
    public String toString() {

        // Produces "containingNamespace:ContainingType:propertyName", for example
        // "ns:Order:total".
        StringBuffer result = new StringBuffer( 80 );
        result.append( containingType.getNamespace() );
        result.append( ':' );
        result.append( containingType.getName() );
        result.append( ':' );
        result.append( name );

        return result.toString();
    }
}
