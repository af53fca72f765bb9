/*
 * Generated JiBX mapping that reads and writes an ActionImpl as an unqualified on element, handing
 * the element's attributes and body to ActionImpl's static hooks.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleActionImpl_access implements IUnmarshaller, IMarshaller
{
    
    
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // True when the parser stands at an on element, which is how FlowImpl's loop knows another
        // action follows.
        return ictx.isAt(null, "on");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ActionImpl inst;
        if(obj == null) {
            inst = (ActionImpl)ActionImpl.
                JiBX_module_newinstance_2_0 ((ActionImpl)obj, ctx);
        } else {
            inst = (ActionImpl)obj;
        }
        
        ctx.parseToStartTag(null, "on");
        // Attributes are read before parsing past the start tag, because they belong to that tag
        // and can no longer be read once the body is entered.
        inst = (ActionImpl)ActionImpl.
             JiBX_module_unmarshalAttr_2_0
             (inst, ctx);
        ctx.parsePastStartTag(null, "on");
        inst = (ActionImpl)ActionImpl.
             JiBX_module_unmarshal_2_0
             (inst, ctx);
        ctx.parsePastCurrentEndTag(null, "on");
        return inst;
        
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
        // The module factory's namespaces are pushed for this element and popped after its end
        // tag, which keeps the namespace stack balanced.
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        
        ActionImpl inst = (ActionImpl)obj;
        ctx.startTagAttributes(0, "on");
        ActionImpl.
                JiBX_module_marshalAttr_2_0
                (inst, ctx);
        ctx.closeStartContent();
        ActionImpl.
                JiBX_module_marshal_2_0
                (inst, ctx);
        ctx.endTag(0, "on");
        ictx.popNamespaces();
    }
    
    public final boolean isExtension(String uri) {
        // Only the ActionImpl class name counts as handled by this mapping.
        if(!uri.equals("com.raldaro.wcf.core.module.flow.impl.ActionImpl")) {
            return false;
        }
        return true;
    }
}
