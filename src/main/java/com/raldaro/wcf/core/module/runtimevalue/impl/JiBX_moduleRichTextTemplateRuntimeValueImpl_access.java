/*
 * Turns a rich-text-rv element into a RichTextTemplateRuntimeValueImpl and back, through JiBX's
 * unmarshaller and marshaller interfaces. Both directions keep a fixed order: start-tag
 * attributes, then nested content, then the closing tag. The field work is done by the type's _4_0
 * static helpers. isPresent checks for a rich-text-rv start tag at the current position, and
 * isExtension tells the runtime which mapping names this class handles.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleRichTextTemplateRuntimeValueImpl_access
 implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx)
     throws JiBXException {
        return ctx.isAt( null, "rich-text-rv" );
    }

    /**
     * A caller-supplied obj is filled in place. A null obj makes the _4_0 factory helper create
     * the instance, which the attribute and content helpers then populate in turn.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
     throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        RichTextTemplateRuntimeValueImpl inst;
        if ( obj == null ) {
            inst = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_newinstance_4_0
                    ( null,ctx );
        } else {
            inst = (RichTextTemplateRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag( null, "rich-text-rv" );
        inst = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0
                ( inst,ctx );
        ctx.parsePastStartTag( null, "rich-text-rv" );
        inst = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0
                ( inst,ctx );
        // parsePastCurrentEndTag expects the closing rich-text-rv tag here and moves the parser
        // beyond it.
        ctx.parsePastCurrentEndTag( null, "rich-text-rv" );
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
     throws JiBXException {
        ictx.pushNamespaces( "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" );
        MarshallingContext ctx = (MarshallingContext)ictx;
        RichTextTemplateRuntimeValueImpl inst = (RichTextTemplateRuntimeValueImpl)obj;
        // The start tag stays open for the attribute helper. The content written after
        // closeStartContent goes between the opening and closing rich-text-rv tags.
        ctx.startTagAttributes( 0, "rich-text-rv" );
        RichTextTemplateRuntimeValueImpl.JiBX_module_marshalAttr_4_0
                ( inst,ctx );
        ctx.closeStartContent();
        RichTextTemplateRuntimeValueImpl.JiBX_module_marshal_4_0
                ( inst,ctx );
        ctx.endTag( 0, "rich-text-rv" );
        ictx.popNamespaces();
    }

    /**
     * Only RichTextTemplateRuntimeValueImpl and BaseRuntimeValue yield true; a null mapping throws
     * NullPointerException.
     */
    public final boolean isExtension(String mapping) {
        if ( mapping.equals( "com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl" ) || mapping
                .equals( "com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue" ) ) {
            return true;
        } else {
            return false;
        }
    }
}
