/*
 * Generated JiBX mapping that reads and writes an ActivityManagerReactionImpl as an unqualified
 * activity-manager element. It hands attributes and body to that class's static hooks, working in
 * the order start tag, attributes, body, end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleActivityManagerReactionImpl_access implements IUnmarshaller, IMarshaller
{
    
    
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // Lets a caller check whether the next element is an activity-manager reaction before
        // unmarshalling it.
        return ictx.isAt(null, "activity-manager");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ActivityManagerReactionImpl inst;
        // When no target is passed, the class's newinstance hook creates one; a passed object is
        // filled in place.
        if(obj == null) {
            inst = (ActivityManagerReactionImpl)ActivityManagerReactionImpl.
                JiBX_module_newinstance_2_0 ((ActivityManagerReactionImpl)obj, ctx);
        } else {
            inst = (ActivityManagerReactionImpl)obj;
        }
        
        ctx.parseToStartTag(null, "activity-manager");
        inst = (ActivityManagerReactionImpl)ActivityManagerReactionImpl.
             JiBX_module_unmarshalAttr_2_0
             (inst, ctx);
        ctx.parsePastStartTag(null, "activity-manager");
        inst = (ActivityManagerReactionImpl)ActivityManagerReactionImpl.
             JiBX_module_unmarshal_2_0
             (inst, ctx);
        // Consumes the end tag, leaving the parser after the element and ready for the next
        // sibling.
        ctx.parsePastCurrentEndTag(null, "activity-manager");
        return inst;
        
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        
        ActivityManagerReactionImpl inst = (ActivityManagerReactionImpl)obj;
        ctx.startTagAttributes(0, "activity-manager");
        ActivityManagerReactionImpl.
                JiBX_module_marshalAttr_2_0
                (inst, ctx);
        // closeStartContent ends the attribute list, so every attribute must be written by the
        // marshalAttr call before it.
        ctx.closeStartContent();
        ActivityManagerReactionImpl.
                JiBX_module_marshal_2_0
                (inst, ctx);
        ctx.endTag(0, "activity-manager");
        ictx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        // Both the concrete class and ReactionImpl are accepted, so this mapping also reports
        // itself as an extension of the base reaction mapping.
        if(!uri.equals("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl") &&
                !uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
            return false;
        }
        return true;
    }
}
