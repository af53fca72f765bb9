/*
 * Reads an or element into a ConditionsOrImpl: the start tag is consumed, the type's own reader
 * handles the body, and the end tag closes the read.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionsOrImpl_access implements IUnmarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "or");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionsOrImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // A null obj creates a new instance through the type's factory; a supplied obj is cast and
        // filled, so it must be a ConditionsOrImpl.
        if(obj == null) {
            inst = (ConditionsOrImpl)ConditionsOrImpl.JiBX_configTypes_newinstance_2_0(null, ctx);
        } else {
            inst = (ConditionsOrImpl)obj;
        }
        ctx.parsePastStartTag(null, "or");
        inst = ConditionsOrImpl.JiBX_configTypes_unmarshal_2_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "or");
        return inst;
    }

}
