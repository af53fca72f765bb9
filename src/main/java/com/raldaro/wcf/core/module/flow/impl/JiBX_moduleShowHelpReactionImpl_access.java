/*
 * Converts a ShowHelpReactionImpl to and from a "show-help" element with no namespace. isPresent
 * tests whether the parser sits on that element. Both unmarshal and marshal work in two phases:
 * first attributes through the class's Attr methods, then child content through its plain static
 * methods. This class owns the enclosing tags and the push and pop of the namespace table, and the
 * attribute phase comes first in both directions.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleShowHelpReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "show-help");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        ShowHelpReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // A null target means a new instance is made by the class's factory method; a non-null one
        // is reused and filled in place.
        if (obj == null) {
            inst = (ShowHelpReactionImpl)ShowHelpReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        } else {
            inst = (ShowHelpReactionImpl)obj;
        }
    
        // The parser is stopped on the start tag rather than past it, because attributes can be
        // read only while it is still positioned there.
        ctx.parseToStartTag(null,"show-help");

        inst = (ShowHelpReactionImpl)ShowHelpReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);


        // Only after attributes are taken does the parser move into the content for the body
        // reader; doing this earlier would leave the attributes unread.
        ctx.parsePastStartTag(null,"show-help");
        inst = (ShowHelpReactionImpl)ShowHelpReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
    
        ctx.parsePastCurrentEndTag(null,"show-help");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        ShowHelpReactionImpl inst = (ShowHelpReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // The tag is opened in attribute mode, and closeStartContent must come after the attribute
        // writer and before any content, since nothing more can be added to the start tag once
        // content begins.
        ctx.startTagAttributes(0, "show-help");
        ShowHelpReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartContent();
        ShowHelpReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "show-help");
        // Pairs with the push at the top so an enclosing mapping sees its own namespace table
        // again.
        ctx.popNamespaces();
    }

    /**
     * True only for the ShowHelpReactionImpl mapping or the ReactionImpl mapping; any other name
     * gives false.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
