/*
 * Converts a ChooseTypeReactionImpl to and from a "choose-type" element with no namespace. JiBX
 * asks isPresent whether the parser is on that element. unmarshal then reads attributes from the
 * start tag, followed by child content, and marshal writes them back in the same order. Both
 * directions use the _3_0 static methods on ChooseTypeReactionImpl for the fields, and marshal
 * uses the namespace table named after JiBX_settingsFactory.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsChooseTypeReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "choose-type");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        ChooseTypeReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // When no object is given, one is made through the class's _3_0 factory method; otherwise
        // the given object is filled.
        if (obj == null) {
            inst = (ChooseTypeReactionImpl)ChooseTypeReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
        } else {
            inst = (ChooseTypeReactionImpl)obj;
        }
    
        // Stopping on the start tag keeps its attributes available to the attribute reader on the
        // next step.
        ctx.parseToStartTag(null,"choose-type");

        inst = (ChooseTypeReactionImpl)ChooseTypeReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);


        // Steps into the body after the attributes are taken; reversing the two would skip the
        // attributes.
        ctx.parsePastStartTag(null,"choose-type");
        inst = (ChooseTypeReactionImpl)ChooseTypeReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
    
        // Consumes the closing "choose-type" tag, which the content reader is expected to leave as
        // the next item.
        ctx.parsePastCurrentEndTag(null,"choose-type");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ChooseTypeReactionImpl inst = (ChooseTypeReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // Attributes go in between opening the start tag and closeStartContent; the content writer
        // runs only after the tag is closed.
        ctx.startTagAttributes(0, "choose-type");
        ChooseTypeReactionImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
        ctx.closeStartContent();
        ChooseTypeReactionImpl.JiBX_module_marshal_3_0(inst, ctx);
        ctx.endTag(0, "choose-type");
        // Restores the namespace table that was active before the push at the top of this method.
        ctx.popNamespaces();
    }

    /**
     * Only the ChooseTypeReactionImpl and ReactionImpl mapping names return true.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
