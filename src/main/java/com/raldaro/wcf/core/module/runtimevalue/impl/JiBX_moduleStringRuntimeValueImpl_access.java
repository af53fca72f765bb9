/*
 * Serialises StringRuntimeValueImpl as a string-rv element and restores it from one, acting as
 * both JiBX marshaller and unmarshaller. Static helpers on StringRuntimeValueImpl handle
 * attributes and then content. The surrounding parser and writer calls keep the start tag, body
 * and end tag in the right order. The runtime can probe for the element with isPresent and ask
 * isExtension whether this handler covers a given mapping name.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleStringRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "string-rv" );
    }

    /**
     * Attributes are read while the parser is on the string-rv start tag, and content is read
     * after stepping past it. Swapping these calls would read from the wrong position.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        StringRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = StringRuntimeValueImpl.JiBX_configTypes_newinstance_3_0
                    ( null,ctx );
        } else {
            inst = (StringRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "string-rv" );
        inst = StringRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "string-rv" );
        inst = StringRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0
                ( inst,ctx );
        ctx.parsePastCurrentEndTag( null, "string-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        // Pushing the named factory's namespaces before startTagAttributes and popping them after
        // endTag keeps the whole element under one namespace context.
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        StringRuntimeValueImpl inst = (StringRuntimeValueImpl)obj;
        ctx.startTagAttributes( 0, "string-rv" );
        StringRuntimeValueImpl.JiBX_module_marshalAttr_3_0
                ( inst,ctx );
        ctx.closeStartContent();
        StringRuntimeValueImpl.JiBX_module_marshal_3_0
                ( inst,ctx );
        ctx.endTag( 0, "string-rv" );
        ictx.popNamespaces();
    }

    /**
     * Accepts the StringRuntimeValueImpl mapping name and the BaseRuntimeValue one, rejecting
     * every other name.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}
