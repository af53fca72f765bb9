/*
 * Reads a "types" element in the wcf-types-3-0 namespace into an XmlTypeLoader. A caller can use
 * isPresent to check that the element comes next. unmarshal then moves past the start tag, lets
 * XmlTypeLoader read the content, and moves past the end tag, so the context finishes just after
 * the element.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_standardXmlTypeLoader_access implements IUnmarshaller {

    public final boolean isPresent(final IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt("urn:quest-com:wcf-types-3-0", "types");
    }

    public final Object unmarshal(Object obj, final IUnmarshallingContext ctx) throws JiBXException {
        XmlTypeLoader typ = (XmlTypeLoader) obj;
        // With no existing object, XmlTypeLoader supplies a new instance to fill.
        if (obj == null) {
            typ = XmlTypeLoader.JiBX_standard_newinstance_1_0(null, (UnmarshallingContext) ctx);
        }
        ((UnmarshallingContext) ctx).parsePastStartTag("urn:quest-com:wcf-types-3-0", "types");
        typ = XmlTypeLoader.JiBX_standard_unmarshal_1_0(typ, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastCurrentEndTag("urn:quest-com:wcf-types-3-0", "types");
        return typ;
    }

}
