/*
 * Reads and writes an aggregation element for AggregationImpl. Unmarshalling reads attributes
 * while the start tag is current, then child content, then the end tag. Marshalling mirrors that
 * order, writing attributes before closing the start tag and content before the end tag.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleAggregationImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "aggregation");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        AggregationImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (AggregationImpl)AggregationImpl.JiBX_module_newinstance_1_0(null, ctx);
        } else {
            inst = (AggregationImpl)obj;
        }
        // Positioned at, but not past, the start tag so the attribute reader can still see it.
        ctx.parseToStartTag(null, "aggregation");
        inst = AggregationImpl.JiBX_module_unmarshalAttr_1_0(inst, ctx);
        ctx.parsePastStartTag(null, "aggregation");
		inst = AggregationImpl.JiBX_module_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "aggregation");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        // Switches to the module binding's namespace set for the writes below; the popNamespaces
        // call at the end must stay paired with this push.
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        AggregationImpl inst = (AggregationImpl)obj;
        ctx.startTagAttributes(0, "aggregation");
        AggregationImpl.JiBX_module_marshalAttr_1_0(inst, ctx);
        // Closes the start tag so content can follow; no attribute can be added after this call.
        ctx.closeStartContent();
        AggregationImpl.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "aggregation");
        imctx.popNamespaces();
    }

    /**
     * True only for this class's own name, so this marshaller claims no other mapping name.
     */
    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.AggregationImpl")) {
            return true;
        } else {
            return false;
        }
    }

}
