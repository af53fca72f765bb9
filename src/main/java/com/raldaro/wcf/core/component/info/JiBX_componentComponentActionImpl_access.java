/*
 * Reads one action element in the wcf-component-2-0 namespace into a ComponentActionImpl.
 * isPresent tests whether the parser sits at that element. unmarshal fills the object passed in,
 * or a new instance when it is null, then reads the attributes, the child content and the end tag,
 * in that order.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentComponentActionImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "action");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        ComponentActionImpl newobj = (ComponentActionImpl)obj;
        
        if (newobj == null) {
            newobj = ComponentActionImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parseToStartTag("urn:quest-com:wcf-component-2-0", "action");
        // Attributes can only be read while the parser is on the start tag, so this step must come
        // before parsePastStartTag.
        newobj = ComponentActionImpl.JiBX_component_unmarshalAttr_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "action");
        newobj = ComponentActionImpl.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "action");
        return newobj;
    }
}
