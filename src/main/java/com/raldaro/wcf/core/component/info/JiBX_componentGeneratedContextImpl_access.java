/*
 * Reads one generated-context element in the wcf-component-2-0 namespace into a
 * GeneratedContextImpl. isPresent checks the current element's namespace and name. unmarshal
 * reuses the passed object or creates one when it is null, then reads the attributes, the content
 * and the end tag, using the component variants of the attribute and content methods.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentGeneratedContextImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "generated-context");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        GeneratedContextImpl newobj = (GeneratedContextImpl)obj;
        
        if (newobj == null) {
            newobj = GeneratedContextImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parseToStartTag("urn:quest-com:wcf-component-2-0", "generated-context");
        // Attribute reading has to precede parsePastStartTag, since the attributes belong to the
        // start tag.
        newobj = GeneratedContextImpl.JiBX_component_unmarshalAttr_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "generated-context");
        newobj = GeneratedContextImpl.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "generated-context");
        return newobj;
    }
}
