/*
 * Reads an attribute-only length element into a Length through a JiBX unmarshalling context. It
 * creates the object when the caller passes null and moves past the element's end tag afterwards.
 */
package com.raldaro.wcf.core.types;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

// Direct mapping access class for unmarshalling.
public class JiBX_configTypesLength_access implements IUnmarshaller {
    // Required field or property accessor method.
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException {
        return ictx.isAt(null, "length");
    }
    
    // Unmarshalling method from extension instance.
    public final Object unmarshal(Object inst, IUnmarshallingContext ictx)
        throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (inst == null) {
            inst = Length.JiBX_configTypes_newinstance_1_0(null, ctx);
        }
        ctx.parseToStartTag(null, "length");
        // Attributes can only be read while the parser sits on the start tag, so this must run
        // before parsePastStartTag. The helper's return value replaces inst.
        inst = Length.JiBX_configTypes_unmarshalAttr_1_0((Length)inst, ctx);
        ctx.parsePastStartTag(null, "length");
        ctx.parsePastCurrentEndTag(null, "length");
        return inst;
    }
}
