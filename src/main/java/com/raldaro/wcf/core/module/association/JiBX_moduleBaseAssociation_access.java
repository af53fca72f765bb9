/*
 * Binds BaseAssociation to an association XML element through the JiBX runtime's marshaller and
 * unmarshaller interfaces. unmarshal creates an instance when none is passed in, then reads
 * attributes, moves past the start tag, reads the content and moves past the end tag, delegating
 * each read to static BaseAssociation helpers. marshal writes the start tag, attributes, content
 * and end tag in the same order inside a pushed namespace set. isExtension accepts the
 * BaseAssociation and BaseEntity names.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleBaseAssociation_access implements IUnmarshaller, IMarshaller
{
    
 
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // True only when the context is positioned at an association element.
        return ctx.isAt(null, "association");
    }

 
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        if (obj == null) {
            obj = BaseAssociation.JiBX_module_newinstance_6_0(null, (UnmarshallingContext)ctx);
        }
        BaseAssociation inst = (BaseAssociation)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "association");
        inst = BaseAssociation.JiBX_module_unmarshalAttr_6_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "association");
        inst = BaseAssociation.JiBX_module_unmarshal_6_0(inst, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "association");
        return inst;
    }

 
    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
        
        // Namespaces are pushed before writing and popped after the end tag, so the push and pop
        // must stay paired.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        
        // create marshalling data
        BaseAssociation inst = (BaseAssociation)obj;
        MarshallingContext mctx = (MarshallingContext)ctx;
        mctx.startTagAttributes(0, "association");
        BaseAssociation.JiBX_module_marshalAttr_6_0(inst, mctx);
        // Ends the attribute section; this must come after the attributes are written and before
        // the content.
        mctx.closeStartContent();
        BaseAssociation.JiBX_module_marshal_6_0(inst, mctx);
        mctx.endTag(0, "association");
        
        ctx.popNamespaces();
    }

 
    public final boolean isExtension(String uri) {
        return uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
            || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
    }

}
