/*
 * Holds a named parameter with an optional data path and reads and writes both as XML attributes
 * through JiBX. Unmarshalling runs newinstance, which reuses a given instance or makes an empty
 * one, then unmarshalAttr, which reads "parameter" and builds the path only when DataPath finds
 * its attributes. Marshalling writes "parameter" and then the path's own attributes when a path is
 * set. equals, hashCode and toString all treat a null path as absent.
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.datasupport.util.DataPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * data class (bean) which defines the required data/setters for a parameter reference.
 */
public class ParameterReferenceImpl implements ParameterReference, IUnmarshallable, IMarshallable
{
    /**
     * Name of the referenced parameter, read from the "parameter" attribute; equals and hashCode
     * use it without a null check, so it must be set before either is called.
     */
    private String parameterName;

    /**
     * Optional path; null means no path, which toString leaves out and marshalling skips.
     * Marshalling casts it to DataPath, so any path set here must be a DataPath.
     */
    private Path path;

    /**
     * The JiBX binding factory classes that include this class, separated by '|'.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public ParameterReferenceImpl( @NotNull String parameterName, @Nullable Path path )
    {
        this.parameterName = parameterName;
        this.path = path;
    }

    @NotNull
    @Override
    public String getParameterName()
    {
        return parameterName;
    }

    public void setParameterName( @NotNull String parameterName )
    {
        this.parameterName = parameterName;
    }

    @Nullable
    public Path getPath()
    {
        return path;
    }

    public void setPath( @Nullable Path path )
    {
        this.path = path;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( 64 );
        sb.append( "{" ).append( parameterName ).append( "}" );
        // The '/' separator is added only with a path; name "id" with a path whose getPath()
        // returns "a/b" gives "{id}/a/b", and with no path just "{id}".
        if ( path != null )
            sb.append( '/' ).append( path.getPath() );
        return sb.toString();
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        // The exact class check means an instance never equals a subclass instance, even with the
        // same fields.
        if ( o == null || getClass() != o.getClass() )
            return false;

        ParameterReferenceImpl that = ( ParameterReferenceImpl ) o;

        // Equal when names match and the paths are both null or equal to each other.
        return parameterName.equals( that.parameterName ) && ( path != null ? path.equals( that.path ) : that.path == null );
    }

    @Override
    public int hashCode()
    {
        int result = parameterName.hashCode();
        // A null path contributes 0, so hashing stays consistent with equals, which treats two
        // null paths as equal.
        result = 31 * result + ( path != null ? path.hashCode() : 0 );
        return result;
    }

    /**
     * The no-argument constructor leaves both fields null so that JiBX can create an instance
     * before filling it.
     */
    public ParameterReferenceImpl()
    {
    }

    public static ParameterReferenceImpl JiBX_configTypes_newinstance_1_0( ParameterReferenceImpl instance,
            UnmarshallingContext context ) throws JiBXException
    {
        // Reuses the caller's instance when one is given, so unmarshalling can fill an existing
        // object.
        if ( instance == null )
            instance = new ParameterReferenceImpl();
        return instance;
    }

    public static ParameterReferenceImpl JiBX_configTypes_unmarshalAttr_1_0( ParameterReferenceImpl instance,
            UnmarshallingContext context ) throws JiBXException
    {
        // The instance stays on the context's object stack while its attributes are read; the push
        // and the popObject call must stay paired.
        context.pushTrackedObject( instance );
        instance.parameterName = context.attributeText( null, "parameter" );
        // the path is only read when its attributes are present
        instance.path = ( !DataPath.JiBX_configTypes_attrTest_1_0( context ) ? null
                : DataPath.JiBX_configTypes_unmarshalAttr_1_0(
                        DataPath.JiBX_configTypes_newinstance_1_0( ( DataPath ) instance.path, context ), context ) );
        context.popObject();
        return instance;
    }

    @Override
    public void unmarshal( IUnmarshallingContext context ) throws JiBXException
    {
        context.getUnmarshaller( "com.raldaro.wcf.core.module.query.ParameterReferenceImpl" ).unmarshal( this, context );
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.query.ParameterReferenceImpl";
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.query.ParameterReferenceImpl";
    }

    public static void JiBX_module_marshalAttr_1_0( ParameterReferenceImpl instance, MarshallingContext context )
            throws JiBXException
    {
        context.pushObject( instance );
        context.attribute( 0, "parameter", instance.parameterName );
        // The cast happens before the null check; a null path passes the cast and simply writes no
        // path attributes.
        DataPath path = ( DataPath ) instance.path;
        if ( path != null )
            DataPath.JiBX_module_marshalAttr_1_1( path, context );
        context.popObject();
    }

    @Override
    public void marshal( IMarshallingContext context ) throws JiBXException
    {
        context.getMarshaller( "com.raldaro.wcf.core.module.query.ParameterReferenceImpl" ).marshal( this, context );
    }
}
