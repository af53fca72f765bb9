/*
 * Pairs a path string with a value string and reads and writes them as the "path" and "value" XML
 * attributes through JiBX. The getters turn a null field into "", while equals and hashCode
 * compare the raw fields. A field holding null therefore differs from one holding "", although
 * both read back as "". Unmarshalling creates or reuses an instance and fills both fields;
 * marshalling writes both raw fields.
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.data.query.SyntheticPath;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Data bean for synthetic path definitions.
 */
public final class SyntheticPathImpl implements SyntheticPath, IUnmarshallable, IMarshallable
{
    /**
     * May hold null after the no-argument constructor, or after the two-argument one when given
     * null; getPath hides this.
     */
    private String path;

    /**
     * Follows the same null rule as path; getValue returns "" in its place.
     */
    private String value;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    public SyntheticPathImpl()
    {
    }

    public SyntheticPathImpl( String path, String value )
    {
        this.path = path;
        this.value = value;
    }

    @NotNull
    public String getPath()
    {
        // Returns "" instead of null so that callers can rely on the non-null contract.
        return path != null ? path : "";
    }

    @NotNull
    public String getValue()
    {
        return value != null ? value : "";
    }

    public void setPath( @NotNull String path )
    {
        this.path = path;
    }

    public void setValue( @NotNull String value )
    {
        this.value = value;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        // instanceof is enough here because the class is final and has no subclasses.
        if ( !( o instanceof SyntheticPathImpl ) )
            return false;

        SyntheticPathImpl that = ( SyntheticPathImpl ) o;

        // Compares raw fields, so null and "" differ even though getPath returns "" for both.
        if ( path != null ? !path.equals( that.path ) : that.path != null )
            return false;
        if ( value != null ? !value.equals( that.value ) : that.value != null )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Each null field contributes 0, in step with equals; for example, path "a" with a null
        // value hashes to 31 * "a".hashCode().
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + ( value != null ? value.hashCode() : 0 );
        return result;
    }

    public static SyntheticPathImpl JiBX_module_newinstance_1_0( SyntheticPathImpl instance, UnmarshallingContext context )
            throws JiBXException
    {
        // Reuses the caller's instance when given; otherwise starts from an empty one whose fields
        // are null.
        if ( instance == null )
            instance = new SyntheticPathImpl();
        return instance;
    }

    public static SyntheticPathImpl JiBX_module_unmarshalAttr_1_0( SyntheticPathImpl instance, UnmarshallingContext context )
            throws JiBXException
    {
        // The tracked object must be popped after both attributes are read, before returning.
        context.pushTrackedObject( instance );
        instance.path = context.attributeText( null, "path" );
        instance.value = context.attributeText( null, "value" );
        context.popObject();
        return instance;
    }

    @Override
    public void unmarshal( IUnmarshallingContext context ) throws JiBXException
    {
        context.getUnmarshaller( "com.raldaro.wcf.core.module.query.SyntheticPathImpl" ).unmarshal( this, context );
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.query.SyntheticPathImpl";
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.query.SyntheticPathImpl";
    }

    public static void JiBX_module_marshalAttr_1_0( SyntheticPathImpl instance, MarshallingContext context ) throws JiBXException
    {
        context.pushObject( instance );
        // Writes the raw fields, not the getter values.
        context.attribute( 0, "path", instance.path ).attribute( 0, "value", instance.value );
        context.popObject();
    }

    @Override
    public void marshal( IMarshallingContext context ) throws JiBXException
    {
        context.getMarshaller( "com.raldaro.wcf.core.module.query.SyntheticPathImpl" ).marshal( this, context );
    }
}
