/*
 * Reads and writes an in-range element for ConditionInRangeImpl. The element carries no attributes
 * here. Reading steps past the start tag straight into the body. Writing opens a complete start
 * tag, hands the body to the type, then closes the element.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleConditionInRangeImpl_access implements IUnmarshaller, IMarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "in-range");
    }

    /**
     * obj lets the caller supply an instance to fill; when it is null, the type's factory creates
     * one.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionInRangeImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionInRangeImpl)ConditionInRangeImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionInRangeImpl)obj;
        }
        ctx.parsePastStartTag(null, "in-range");
        inst = ConditionInRangeImpl.JiBX_configTypes_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "in-range");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext imctx) throws JiBXException {
        imctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)imctx;
        ConditionInRangeImpl inst = (ConditionInRangeImpl)obj;
        // startTag writes a finished start tag, unlike startTagAttributes, because no attributes
        // are written for this element.
        ctx.startTag(0, "in-range");
        ConditionInRangeImpl.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "in-range");
        imctx.popNamespaces();
    }

    /**
     * Accepts the class's own name or the Condition type name; any other name returns false.
     */
    public final boolean isExtension(String uri) {
        if(uri.equals("com.raldaro.wcf.core.conditions.ConditionInRangeImpl") || uri.equals("com.raldaro.wcf.data.query.Condition")) {
            return true;
        } else {
            return false;
        }
    }

}
