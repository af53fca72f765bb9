/*
 * Reads and writes an EnumValue as an enum-value element whose data is carried as child content
 * rather than attributes. unmarshal steps past the start tag, lets EnumValue read the content,
 * then expects the matching end tag. marshal writes a full start tag, then the content, then an
 * end tag. isExtension reports the mapping as a concrete kind of FilterValue.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateEnumValue_access implements IUnmarshaller, IMarshaller {

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "enum-value");
    }

    public final Object unmarshal(Object obj,
                                  IUnmarshallingContext ctx) throws JiBXException {
        EnumValue instance = (EnumValue) obj;
        UnmarshallingContext uctx = (UnmarshallingContext) ctx;
        if (instance == null) {
            instance = EnumValue.JiBX_module_newinstance_2_0(instance, (UnmarshallingContext) uctx);
        }
        // No attributes are bound here, so the parser moves straight past the start tag into the
        // content.
        uctx.parsePastStartTag(null, "enum-value");
        instance = EnumValue.JiBX_module_unmarshal_2_0(instance, (UnmarshallingContext) uctx);
        uctx.parsePastCurrentEndTag(null, "enum-value");
        return instance;
    }

    public final void marshal(Object obj,
                              IMarshallingContext ictx) throws JiBXException {
        // bind root component
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        EnumValue inst = (EnumValue) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        // A separate start and end tag are written because this element has content, unlike the
        // empty, attribute-only value elements.
        ctx.startTag(0, "enum-value");
        EnumValue.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "enum-value");
        ictx.popNamespaces();
    }

    public final boolean isExtension(final String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.EnumValue") ||
                mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

}
