/*
 * Reads an is-sub-type element into a ConditionIsSubTypeImpl. It fills either an instance the
 * caller supplies or a new one. Only the element's attributes are read, and no call is made for
 * child content.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionIsSubTypeImpl_access implements IUnmarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "is-sub-type");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionIsSubTypeImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if(obj == null) {
            inst = (ConditionIsSubTypeImpl)ConditionIsSubTypeImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (ConditionIsSubTypeImpl)obj;
        }
        // Stop at the start tag rather than past it, because the attribute reader below must run
        // while the tag is still current; moving past it first would leave no attributes to read.
        ctx.parseToStartTag(null, "is-sub-type");
        inst = ConditionIsSubTypeImpl.JiBX_configTypes_unmarshalAttr_1_0(inst, ctx);
        ctx.parsePastStartTag(null, "is-sub-type");
        ctx.parsePastCurrentEndTag(null, "is-sub-type");
        return inst;
    }

}
