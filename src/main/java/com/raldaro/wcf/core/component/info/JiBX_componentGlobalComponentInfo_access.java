/*
 * Reads the global-descriptor element in the wcf-component-2-0 namespace into a
 * GlobalComponentInfo. The element has no attribute step. Its content is the run of
 * dynamic-context children, which JiBX_component_unmarshal_1_0 collects before the end tag is
 * consumed.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentGlobalComponentInfo_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "global-descriptor");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        GlobalComponentInfo newobj = (GlobalComponentInfo)obj;
        
        if (newobj == null) {
            newobj = GlobalComponentInfo.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "global-descriptor");
        newobj = GlobalComponentInfo.JiBX_component_unmarshal_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "global-descriptor");
        return newobj;
    }
}
