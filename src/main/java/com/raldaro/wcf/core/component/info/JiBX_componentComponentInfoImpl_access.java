/*
 * Reads one component element in the wcf-component-2-0 namespace into a ComponentInfoImpl.
 * isPresent tests whether the parser sits at that element. unmarshal fills the object passed in,
 * or a new instance when it is null, then reads the attributes, the child content and the end tag,
 * in that order.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentComponentInfoImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "component");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        ComponentInfoImpl newobj = (ComponentInfoImpl)obj;
        
        if (newobj == null) {
            newobj = ComponentInfoImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parseToStartTag("urn:quest-com:wcf-component-2-0", "component");
        // Attributes are read while the parser is still on the start tag; moving past it first
        // would lose them.
        newobj = ComponentInfoImpl.JiBX_component_unmarshalAttr_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "component");
        newobj = ComponentInfoImpl.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "component");
        return newobj;
    }
}
