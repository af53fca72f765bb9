/*
 * Binds QuerySelectionRuntimeValueImpl to a query-selection-rv XML element in both directions for
 * JiBX. unmarshal positions the parser at the start tag, lets static helpers on
 * QuerySelectionRuntimeValueImpl read first the attributes and then the content, and finally steps
 * over the end tag. marshal mirrors this: it opens the tag, writes attributes, closes the start
 * tag, writes content and ends the tag. isPresent and isExtension let the runtime route this
 * element and the two listed mapping names here.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleQuerySelectionRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "query-selection-rv" );
    }

    /**
     * Order matters: attribute reading must happen while the parser is still on the start tag.
     * Content reading only works after parsePastStartTag has moved inside the element.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        QuerySelectionRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = QuerySelectionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0
                    ( null,ctx );
        } else {
            inst = (QuerySelectionRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "query-selection-rv" );
        inst = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "query-selection-rv" );
        inst = QuerySelectionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0
                ( inst,ctx );
        ctx.parsePastCurrentEndTag( null, "query-selection-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        // Namespaces of the named binding factory are in force for everything written below and
        // are restored by popNamespaces after the end tag.
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        QuerySelectionRuntimeValueImpl inst = (QuerySelectionRuntimeValueImpl)obj;
        ctx.startTagAttributes( 0, "query-selection-rv" );
        QuerySelectionRuntimeValueImpl.JiBX_module_marshalAttr_3_0
                ( inst,ctx );
        ctx.closeStartContent();
        QuerySelectionRuntimeValueImpl.JiBX_module_marshal_3_0
                ( inst,ctx );
        ctx.endTag( 0, "query-selection-rv" );
        ictx.popNamespaces();
    }

    /**
     * Reports true for QuerySelectionRuntimeValueImpl and for BaseRuntimeValue, so the handler may
     * be used wherever the base mapping is requested; any other name gives false.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}
