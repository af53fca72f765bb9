/*
 * Reads an icon-rv element into an IconRuntimeValueImpl and writes one back out, acting as both
 * JiBX unmarshaller and marshaller. Each direction splits the element into attributes, child
 * content and end tag. It hands the first two to static helpers on IconRuntimeValueImpl, while the
 * parser or writer calls around them keep the tag boundaries in step. isPresent and isExtension
 * let the runtime pick this handler for the icon-rv element or for the BaseRuntimeValue mapping.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleIconRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "icon-rv" );
    }

    /**
     * parseToStartTag raises a JiBXException if the parser is not at an icon-rv start tag, so
     * callers that are unsure should check isPresent first.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        IconRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = IconRuntimeValueImpl.JiBX_configTypes_newinstance_3_0
                    ( null,ctx );
        } else {
            inst = (IconRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "icon-rv" );
        inst = IconRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "icon-rv" );
        inst = IconRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0
                ( inst,ctx );
        ctx.parsePastCurrentEndTag( null, "icon-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        IconRuntimeValueImpl inst = (IconRuntimeValueImpl)obj;
        // startTagAttributes leaves the start tag open so the attribute helper can add to it.
        // closeStartContent then ends it, so the content written by the second helper lands inside
        // the element.
        ctx.startTagAttributes( 0, "icon-rv" );
        IconRuntimeValueImpl.JiBX_module_marshalAttr_3_0
                ( inst,ctx );
        ctx.closeStartContent();
        IconRuntimeValueImpl.JiBX_module_marshal_3_0
                ( inst,ctx );
        ctx.endTag( 0, "icon-rv" );
        ictx.popNamespaces();
    }

    /**
     * Returns true for exactly two names, IconRuntimeValueImpl and BaseRuntimeValue, and false for
     * everything else.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}
