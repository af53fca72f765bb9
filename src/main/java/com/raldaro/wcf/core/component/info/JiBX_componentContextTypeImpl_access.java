/*
 * Reads one type element in the wcf-component-2-0 namespace into a ContextTypeImpl, reusing the
 * passed object or making a new one when it is null. Only content is read, through the component
 * content method, between the start and end tags.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentContextTypeImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "type");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        ContextTypeImpl newobj = (ContextTypeImpl)obj;
        
        if (newobj == null) {
            newobj = ContextTypeImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "type");
        newobj = ContextTypeImpl.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "type");
        return newobj;
    }
}
