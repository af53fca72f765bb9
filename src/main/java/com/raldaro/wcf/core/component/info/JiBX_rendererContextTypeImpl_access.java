/*
 * Reads one type element in the wcf-renderer-2-0 namespace into a ContextTypeImpl. A new instance
 * comes from the component factory, but the content is read through JiBX_renderer_unmarshal_1_0,
 * so this element's content follows the renderer rules, not the component ones.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_rendererContextTypeImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-renderer-2-0", "type");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        ContextTypeImpl newobj = (ContextTypeImpl)obj;
        
        if (newobj == null) {
            newobj = ContextTypeImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-renderer-2-0", "type");
        // The renderer content method is used here, where the component-namespace accessor calls
        // JiBX_component_unmarshal_1_0.
        newobj = ContextTypeImpl.JiBX_renderer_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-renderer-2-0", "type");
        return newobj;
    }
}
