/*
 * Reads one generated-context element in the wcf-renderer-2-0 namespace into a
 * GeneratedContextImpl. The attributes are read with the renderer attribute method. The factory
 * and the content method are the component ones, so only attribute handling differs from the
 * component-namespace accessor.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_rendererGeneratedContextImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-renderer-2-0", "generated-context");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        GeneratedContextImpl newobj = (GeneratedContextImpl)obj;
        
        if (newobj == null) {
            newobj = GeneratedContextImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parseToStartTag("urn:quest-com:wcf-renderer-2-0", "generated-context");
        // Attributes are read here, before parsePastStartTag, because they are only available on
        // the start tag.
        newobj = GeneratedContextImpl.JiBX_renderer_unmarshalAttr_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-renderer-2-0", "generated-context");
        newobj = GeneratedContextImpl.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-renderer-2-0", "generated-context");
        return newobj;
    }
}
