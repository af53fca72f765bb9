/*
 * Reads a rich-text element into a RichText through a JiBX unmarshalling context. It creates the
 * object when null is passed, fills it from the start tag's attributes and then from the element's
 * content, and finishes past the end tag.
 */
package com.raldaro.wcf.core.types;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

// Direct mapping access class for unmarshalling.
public class JiBX_configTypesRichText_access implements IUnmarshaller {
    // Required field or property accessor method.
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException {
        return ictx.isAt(null, "rich-text");
    }
    
    // Unmarshalling method from extension instance.
    public final Object unmarshal(Object inst, IUnmarshallingContext ictx)
        throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (inst == null) {
            inst = RichText.JiBX_configTypes_newinstance_1_0(null, ctx);
        }
        ctx.parseToStartTag(null, "rich-text");
        inst = RichText.JiBX_configTypes_unmarshalAttr_1_0((RichText)inst,
            ctx);
        ctx.parsePastStartTag(null, "rich-text");
        // Content is read only after parsePastStartTag and before the end tag is consumed; moving
        // either of those calls across this one would break the read.
        inst = RichText.JiBX_configTypes_unmarshal_1_0((RichText)inst, ctx);
        ctx.parsePastCurrentEndTag(null, "rich-text");
        return inst;
    }
}
