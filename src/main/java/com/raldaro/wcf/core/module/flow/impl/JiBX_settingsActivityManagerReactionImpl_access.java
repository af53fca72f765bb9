/*
 * Reads and writes an ActivityManagerReactionImpl as an "activity-manager" element with no
 * namespace. isPresent checks the current element, unmarshal fills an object, and marshal emits
 * one. In both directions attributes are handled first, on the start tag, and child content
 * second, each through static methods on ActivityManagerReactionImpl. marshal pushes the namespace
 * table named after JiBX_settingsFactory, while the body methods it calls are the JiBX_module_
 * set.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsActivityManagerReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "activity-manager");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        ActivityManagerReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // A null argument leads to a new instance from the class's factory method; otherwise the
        // passed object is cast and reused.
        if (obj == null) {
            inst = (ActivityManagerReactionImpl)ActivityManagerReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        } else {
            inst = (ActivityManagerReactionImpl)obj;
        }
    
        // The parser must rest on the start tag, not beyond it, for the attribute reader to pick
        // up the tag's attributes.
        ctx.parseToStartTag(null,"activity-manager");

        inst = (ActivityManagerReactionImpl)ActivityManagerReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);


        // The parser enters the content only after the attributes are read, so the body reader
        // starts inside the element.
        ctx.parsePastStartTag(null,"activity-manager");
        inst = (ActivityManagerReactionImpl)ActivityManagerReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
    
        // The body reader must leave the parser at the closing "activity-manager" tag; this call
        // then consumes it.
        ctx.parsePastCurrentEndTag(null,"activity-manager");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // This sets the table that namespace index 0 in startTagAttributes and endTag refers to;
        // popNamespaces at the end restores the caller's table.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ActivityManagerReactionImpl inst = (ActivityManagerReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // closeStartContent must sit between the attribute writer and the content writer, because
        // once the start tag is closed no attributes can be added.
        ctx.startTagAttributes(0, "activity-manager");
        ActivityManagerReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartContent();
        ActivityManagerReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "activity-manager");
        ctx.popNamespaces();
    }

    /**
     * True only for the ActivityManagerReactionImpl or ReactionImpl mapping name.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
