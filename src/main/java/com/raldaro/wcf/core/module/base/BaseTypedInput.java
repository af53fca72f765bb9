/*
 * Describes a named, typed input field with three parts: a name, a value type held either as a
 * name or as a resolved type, and a tri-state list flag. These are exposed through the generic
 * property lookup. Once a resolved type is set, it supplies both the qualified and the localized
 * type name; otherwise the registry resolves the stored name on each request. Equality and hashing
 * cover the name, the type name and the list flag, but not the resolved type.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.util.TriStateUtils;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTypedInput extends BaseDataObject implements TypedInput {

    protected String name; // name of field
    protected String typeName; // type of field, referenced by name
    /**
     * Private and set only through setValueType, which also updates typeName so the two stay in
     * step.
     */
    private Type valueType; // typeName as a type
    protected TriState list;

    protected BaseTypedInput(@NotNull final Type type) {
        super(type, "metadata2", "default", null, null );
    }

    protected BaseTypedInput(@NotNull final Type type, @NotNull final String name, @NotNull final String typeName,
                             @NotNull final TriState list) {
        super(type, "metadata2", "default", null, null );
        this.name = name;
        this.typeName = typeName;
        this.list = list;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName( @NotNull final String name ) {
        this.name = name;
    }

    @NotNull
    public TriState getList() {
        return list;
    }

    public void setList( @NotNull final TriState triState ) {
        list = triState;
    }

    @NotNull
    public String getTypeName() {
        // With no resolved type, the stored name is returned as given.
        return valueType == null ? typeName : valueType.getQualifiedName();
    }

    @NotNull
    public String getTypeName( @NotNull final Locale locale ) {
        return valueType == null ? typeName : valueType.getName( locale );
    }

    @Nullable
    public Type getValueType() {
        // The registry result is not stored in valueType, so each call repeats the lookup.
        return valueType == null ? TypeRegistry.getType( typeName ) : valueType;
    }

    public void setValueType(@NotNull final Type valueType) {
        this.valueType = valueType;
        // Keeps typeName in line with the type, so equals and hashCode, which read typeName, see
        // the change.
        this.typeName = valueType.getQualifiedName();
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof BaseTypedInput ) ) return false;

        final BaseTypedInput that = (BaseTypedInput)o;

        return list == that.list
               && ( name != null ? name.equals( that.name ) : that.name == null )
               && ( typeName != null ? typeName.equals( that.typeName ) : that.typeName == null );
    }

    @Override
    public int hashCode() {
        int result;
        result = ( name != null ? name.hashCode() : 0 );
        result = 31 * result + ( typeName != null ? typeName.hashCode() : 0 );
        result = 31 * result + ( list != null ? list.hashCode() : 0 );
        return result;
    }

    protected Object get(@NotNull final Property property, @Nullable final Locale locale,
                         final SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        } else if ( "name".equals( propertyName ) ) {
            return name;
        } else if ( "dataType".equals( propertyName ) ) {
            // The "dataType" property goes through getValueType, so it may be resolved from the
            // registry.
            return getValueType();
        } else if ( "list".equals( propertyName ) ) {
            // The list flag is converted to its data-object form before it is returned.
            return TriStateUtils.getTriStateDataObject(list);
        } else {
            // There is no fallback to a superclass here; any other property name throws.
            throw new IllegalArgumentException("Illegal property requested: " + propertyName + ", type: " + type.getQualifiedName());
        }
    }
}
