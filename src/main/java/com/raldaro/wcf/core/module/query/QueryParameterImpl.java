/*
 * Describes a query parameter as a typed input of the fixed QueryParameter type, always reported
 * as required, and maps its name, type name and list flag to XML attributes through JiBX.
 * Unmarshalling creates or reuses an instance, then reads "name", "type-name" and "list" into the
 * inherited fields. attrTest reports whether any of those attributes is present. Marshalling
 * writes name and type-name, and adds list only when it is set and does not serialize to "false".
 */
package com.raldaro.wcf.core.module.query;

import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.BaseTypedInput;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * data class (bean) which defines the required data/setters for a parameter used by queries from a data source.
 */
public final class QueryParameterImpl extends BaseTypedInput implements QueryParameter
{
    /**
     * Resolved once when the class loads and passed to the superclass by both constructors, so
     * every instance shares this type.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType( "QueryParameter" );

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.datasource.query.JiBX_customqueryFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    /**
     * Package-private so that only code in this package, such as newinstance, can create an
     * instance with no name or type.
     */
    QueryParameterImpl()
    {
        super( TYPE );
    }

    public QueryParameterImpl( @NotNull String name, @NotNull String typeName, @NotNull TriState list )
    {
        super( TYPE, name, typeName, list );
    }

    @Override
    @NotNull
    public TypedInput.Usage getUsage()
    {
        // Query parameters have no optional usage; every instance reports required.
        return TypedInput.Usage.required;
    }

    @Override
    @NotNull
    public String getUniqueId()
    {
        // Built from the name alone, so a parameter named "limit" gives "queryParameter|limit",
        // and two parameters with the same name share an id.
        return "queryParameter|" + name;
    }

    public static QueryParameterImpl JiBX_customquery_newinstance_3_0( QueryParameterImpl instance,
            UnmarshallingContext context ) throws JiBXException
    {
        if ( instance == null )
            instance = new QueryParameterImpl();
        return instance;
    }

    public static QueryParameterImpl JiBX_customquery_unmarshalAttr_3_0( QueryParameterImpl instance,
            UnmarshallingContext context ) throws JiBXException
    {
        context.pushTrackedObject( instance );
        instance.name = context.attributeText( null, "name" );
        instance.typeName = context.attributeText( null, "type-name" );
        // A missing "list" attribute reads as "false", so an element without it gets the default
        // flag.
        String listText = context.attributeText( null, "list", "false" );
        // The null branch applies only if attributeText returns null, since a missing attribute
        // already yields "false".
        instance.list = listText == null ? null : TriState.deserializeTriState( listText );
        context.popObject();
        return instance;
    }

    public static boolean JiBX_customquery_attrTest_3_0( UnmarshallingContext context ) throws JiBXException
    {
        // True if any one of the three attributes exists, so an element that carries only "list"
        // still counts as present.
        return context.hasAttribute( null, "name" ) || context.hasAttribute( null, "type-name" )
                || context.hasAttribute( null, "list" );
    }

    public static void JiBX_module_marshalAttr_3_0( QueryParameterImpl instance, MarshallingContext context )
            throws JiBXException
    {
        context.pushObject( instance );
        MarshallingContext attributes = context.attribute( 0, "name", instance.name ).attribute( 0, "type-name", instance.typeName );
        if ( instance.list != null )
        {
            String listText = TriState.serializeTriState( instance.list );
            // "false" is the default and is not written out
            if ( !Utility.isEqual( listText, "false" ) )
                attributes.attribute( 0, "list", listText );
        }
        context.popObject();
    }
}
