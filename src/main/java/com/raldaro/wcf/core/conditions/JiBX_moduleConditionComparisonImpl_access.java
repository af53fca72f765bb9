/*
 * Reads and writes a comparison element for ConditionComparisonImpl. Reading takes attributes from
 * the open start tag, then the body, then the end tag. Writing emits attributes, closes the start
 * tag, writes the body and ends the element. Both directions use the same element name and the
 * no-namespace form, so what marshal writes has the shape unmarshal reads.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionComparisonImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "comparison");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionComparisonImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionComparisonImpl)ConditionComparisonImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionComparisonImpl)obj;
        }
        // Attributes are read between parseToStartTag and parsePastStartTag, because the attribute
        // reader needs the start tag as the current event.
        ctx.parseToStartTag(null, "comparison");
        inst = ConditionComparisonImpl.JiBX_configTypes_unmarshalAttr_1_0(inst, ctx);
        ctx.parsePastStartTag(null, "comparison");
		inst = ConditionComparisonImpl.JiBX_configTypes_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "comparison");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        // The module binding's namespace context is pushed for the nested writes and popped on the
        // way out.
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionComparisonImpl inst = (ConditionComparisonImpl)obj;
        ctx.startTagAttributes(0, "comparison");
        ConditionComparisonImpl.JiBX_module_marshalAttr_1_0(inst, ctx);
        ctx.closeStartContent();
        ConditionComparisonImpl.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "comparison");
        imctx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        // Matches either the class's own name or the Condition type name, so a lookup under either
        // name returns true and any other name returns false.
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionComparisonImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}
