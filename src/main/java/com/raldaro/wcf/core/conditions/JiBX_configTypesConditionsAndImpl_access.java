/*
 * Reads an and element into a ConditionsAndImpl by stepping past the start tag, letting the type
 * read the element's body, then consuming the end tag.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConditionsAndImpl_access implements IUnmarshaller {


    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "and");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ConditionsAndImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // When obj is null the type's factory supplies a fresh instance; a non-null obj is cast
        // and reused, so it must be a ConditionsAndImpl.
        if(obj == null) {
            inst = (ConditionsAndImpl)ConditionsAndImpl.JiBX_configTypes_newinstance_2_0(null, ctx);
        } else {
            inst = (ConditionsAndImpl)obj;
        }
        ctx.parsePastStartTag(null, "and");
        inst = ConditionsAndImpl.JiBX_configTypes_unmarshal_2_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "and");
        return inst;
    }

}
