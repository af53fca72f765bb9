/*
 * Reads a not element into a ConditionNotImpl: the start tag is consumed, the body is handed to
 * the type's own reader, then the end tag is consumed.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionNotImpl_access implements IUnmarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "not");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionNotImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // A null obj means a new instance is built through the type's factory; otherwise the given
        // object is filled in place and returned.
        if(obj == null) {
            inst = (ConditionNotImpl)ConditionNotImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionNotImpl)obj;
        }
        ctx.parsePastStartTag(null, "not");
        inst = ConditionNotImpl.JiBX_configTypes_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "not");
        return inst;
    }

}
