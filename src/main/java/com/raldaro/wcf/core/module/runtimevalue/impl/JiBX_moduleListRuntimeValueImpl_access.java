/*
 * Handles ListRuntimeValueImpl for JiBX binding as a list-rv element, both reading it from a
 * parser and writing it to a marshalling context. The same three-stage order applies each way:
 * attributes on the start tag, then nested content, then the closing tag. The stages are delegated
 * to static helpers on ListRuntimeValueImpl. isPresent tests for a list-rv start tag, and
 * isExtension names the mappings this handler stands in for.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleListRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "list-rv" );
    }

    /**
     * Creation, attribute reading and content reading all go through the _2_0 helpers of
     * ListRuntimeValueImpl, and marshal uses the matching _2_0 writers.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ListRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = ListRuntimeValueImpl.JiBX_configTypes_newinstance_2_0
                    ( null,ctx );
        } else {
            inst = (ListRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "list-rv" );
        inst = ListRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "list-rv" );
        inst = ListRuntimeValueImpl.JiBX_configTypes_unmarshal_2_0
                ( inst,ctx );
        // Consumes the closing list-rv tag, leaving the parser on whatever follows the element for
        // the caller to handle.
        ctx.parsePastCurrentEndTag( null, "list-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        ListRuntimeValueImpl inst = (ListRuntimeValueImpl)obj;
        ctx.startTagAttributes( 0, "list-rv" );
        ListRuntimeValueImpl.JiBX_module_marshalAttr_2_0
                ( inst,ctx );
        ctx.closeStartContent();
        ListRuntimeValueImpl.JiBX_module_marshal_2_0
                ( inst,ctx );
        ctx.endTag( 0, "list-rv" );
        ictx.popNamespaces();
    }

    /**
     * Matches only the ListRuntimeValueImpl mapping name and the BaseRuntimeValue one; a null
     * argument throws NullPointerException.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}
