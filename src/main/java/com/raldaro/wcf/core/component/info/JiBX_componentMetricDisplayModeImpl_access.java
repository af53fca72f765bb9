/*
 * Reads one metric-display element in the wcf-component-2-0 namespace into a
 * MetricDisplayModeImpl. isPresent checks the current element. unmarshal reuses the passed object
 * or makes a new one, and builds the mode from attributes alone, because no content method runs
 * between the start and end tags.
 */
package com.raldaro.wcf.core.component.info;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_componentMetricDisplayModeImpl_access implements IUnmarshaller
{
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        return ctx.isAt("urn:quest-com:wcf-component-2-0", "metric-display");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException
    {
        MetricDisplayModeImpl newobj = (MetricDisplayModeImpl)obj;
        
        if (newobj == null) {
            newobj = MetricDisplayModeImpl.JiBX_component_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parseToStartTag("urn:quest-com:wcf-component-2-0", "metric-display");
        // Reads the attributes while the parser is on the start tag, before parsePastStartTag
        // moves off it.
        newobj = MetricDisplayModeImpl.JiBX_component_unmarshalAttr_1_0(newobj, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag("urn:quest-com:wcf-component-2-0", "metric-display");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "metric-display");
        return newobj;
    }
}
