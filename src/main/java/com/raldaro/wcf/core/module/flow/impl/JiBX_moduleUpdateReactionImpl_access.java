/*
 * Maps an UpdateReactionImpl to and from an "update" element with no namespace. isPresent lets
 * JiBX check whether the parser is on that element before calling unmarshal. unmarshal reads
 * attributes while the parser is on the start tag, then reads the body inside the element. marshal
 * mirrors this: it writes the attributes into an open start tag, closes it, then writes the
 * content. The field-level work lives in static methods on UpdateReactionImpl, and this class
 * handles only tag positioning and the namespace table.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleUpdateReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "update");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        UpdateReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // Either makes a new object with the class's factory method or fills the one supplied by
        // the caller.
        if (obj == null) {
            inst = (UpdateReactionImpl)UpdateReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        } else {
            inst = (UpdateReactionImpl)obj;
        }
    
        // Positions on the start tag without consuming it, so the attribute reader that follows
        // can see the tag's attributes.
        ctx.parseToStartTag(null,"update");

        inst = (UpdateReactionImpl)UpdateReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);


        // Moves into the element body only once the attributes are stored, then the content reader
        // runs from there.
        ctx.parsePastStartTag(null,"update");
        inst = (UpdateReactionImpl)UpdateReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
    
        // Expects the parser at the closing "update" tag after the body is read, and moves past
        // it.
        ctx.parsePastCurrentEndTag(null,"update");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        UpdateReactionImpl inst = (UpdateReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // Attribute writing is valid only between startTagAttributes and closeStartContent;
        // content written before closing would end up outside the start tag.
        ctx.startTagAttributes(0, "update");
        UpdateReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartContent();
        UpdateReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "update");
        ctx.popNamespaces();
    }

    /**
     * Accepts exactly two mapping names, UpdateReactionImpl and the ReactionImpl mapping.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
