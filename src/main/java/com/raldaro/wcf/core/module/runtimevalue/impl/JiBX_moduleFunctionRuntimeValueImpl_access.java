/*
 * Converts FunctionRuntimeValueImpl objects to and from a function-rv XML element by implementing
 * JiBX's unmarshaller and marshaller interfaces. Reading and writing follow the same order:
 * start-tag attributes, then child content, then the closing tag. Static helpers on
 * FunctionRuntimeValueImpl do the per-field work for each part. The runtime can call isPresent
 * first to test whether the parser is on a function-rv element, and isExtension to learn which
 * mapping names this handler covers.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleFunctionRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "function-rv" );
    }

    /**
     * When obj is null, a fresh instance comes from the type's factory helper; otherwise the
     * caller's object is filled in place. Attributes are read between parseToStartTag and
     * parsePastStartTag because they belong to the start tag.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        FunctionRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = FunctionRuntimeValueImpl.JiBX_configTypes_newinstance_3_0
                    ( null,ctx );
        } else {
            inst = (FunctionRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "function-rv" );
        inst = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "function-rv" );
        inst = FunctionRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0
                ( inst,ctx );
        ctx.parsePastCurrentEndTag( null, "function-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        FunctionRuntimeValueImpl inst = (FunctionRuntimeValueImpl)obj;
        ctx.startTagAttributes( 0, "function-rv" );
        FunctionRuntimeValueImpl.JiBX_module_marshalAttr_3_0
                ( inst,ctx );
        ctx.closeStartContent();
        FunctionRuntimeValueImpl.JiBX_module_marshal_3_0
                ( inst,ctx );
        ctx.endTag( 0, "function-rv" );
        ictx.popNamespaces();
    }

    /**
     * True only for this type's own mapping name and for BaseRuntimeValue, so the handler also
     * serves the shared base mapping. A null mapping throws NullPointerException from the equals
     * call.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}
