/*
 * Reads one dynamic-context element in the wcf-component-2-0 namespace into a DynamicContext.
 * isPresent is the test GlobalComponentInfo's loop uses to decide whether another entry follows.
 * unmarshal fills the passed object, or a new one when it is null, reading the attributes, then
 * the content, then the end tag.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentDynamicContext_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "dynamic-context");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        DynamicContext newobj = (DynamicContext)obj;
        
        if (newobj == null) {
            newobj = DynamicContext.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parseToStartTag("urn:quest-com:wcf-component-2-0", "dynamic-context");
        // Must run while positioned on the start tag, because that is where the attributes are
        // available.
        newobj = DynamicContext.JiBX_component_unmarshalAttr_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "dynamic-context");
        newobj = DynamicContext.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "dynamic-context");
        return newobj;
    }
}
