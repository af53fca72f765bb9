/*
 * Maps a ChooseValueReactionImpl to and from a "choose-value" element with no namespace. isPresent
 * reports whether the parser is at that element. unmarshal reads attributes while on the start
 * tag, then the element body. marshal writes attributes into an open start tag, closes it and
 * writes the body. The _3_0 static methods on ChooseValueReactionImpl do the field work, while
 * this class positions the parser or writer around them and manages the namespace table.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsChooseValueReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "choose-value");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        ChooseValueReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // Reuses the caller's object when one is given; otherwise it builds a new one through the
        // class's _3_0 factory method.
        if (obj == null) {
            inst = (ChooseValueReactionImpl)ChooseValueReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
        } else {
            inst = (ChooseValueReactionImpl)obj;
        }
    
        // Attributes are reachable only while the parser is on the start tag, so it is moved there
        // and no further.
        ctx.parseToStartTag(null,"choose-value");

        inst = (ChooseValueReactionImpl)ChooseValueReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);


        // With the attributes stored, the parser moves past the start tag so the content reader
        // begins inside the element.
        ctx.parsePastStartTag(null,"choose-value");
        inst = (ChooseValueReactionImpl)ChooseValueReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
    
        // Requires the parser to be at the closing "choose-value" tag after the content and steps
        // past it.
        ctx.parsePastCurrentEndTag(null,"choose-value");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ChooseValueReactionImpl inst = (ChooseValueReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // closeStartContent ends the attribute phase; any attribute writes after it would fail,
        // and content writes before it would land inside the start tag.
        ctx.startTagAttributes(0, "choose-value");
        ChooseValueReactionImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
        ctx.closeStartContent();
        ChooseValueReactionImpl.JiBX_module_marshal_3_0(inst, ctx);
        ctx.endTag(0, "choose-value");
        ctx.popNamespaces();
    }

    /**
     * Returns true only for the ChooseValueReactionImpl or ReactionImpl mapping.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
