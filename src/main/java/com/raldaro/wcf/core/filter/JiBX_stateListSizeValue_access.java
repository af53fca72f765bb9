/*
 * Reads and writes a ListSizeValue as an empty list-size-value element whose comparator and number
 * sit in attributes. unmarshal creates an instance only when none is passed, reads the attributes
 * on the start tag and then consumes the element. marshal writes the tag and its attributes, then
 * closes it empty. Its element name differs from number-value, so the FilterValue dispatcher can
 * tell the two number kinds apart.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateListSizeValue_access implements IUnmarshaller, IMarshaller {

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "list-size-value");
    }

    public final Object unmarshal(Object obj,
                                  IUnmarshallingContext ctx) throws JiBXException {
        ListSizeValue instance = (ListSizeValue) obj;
        UnmarshallingContext uctx = (UnmarshallingContext) ctx;
        if (instance == null) {
            instance = ListSizeValue.JiBX_module_newinstance_3_0(instance, (UnmarshallingContext) uctx);
        }
        // The newinstance helper returns a passed instance unchanged, so ListSizeValue.unmarshal
        // can refill itself through this path.
        uctx.parseToStartTag(null, "list-size-value");
        instance = ListSizeValue.JiBX_module_unmarshalAttr_3_0(instance, (UnmarshallingContext) uctx);
        uctx.parsePastStartTag(null, "list-size-value");
        uctx.parsePastCurrentEndTag(null, "list-size-value");
        return instance;
    }

    public final void marshal(Object obj,
                              IMarshallingContext ictx) throws JiBXException {
        // bind root component
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        ListSizeValue inst = (ListSizeValue) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagAttributes(0, "list-size-value");
        ListSizeValue.JiBX_module_marshalAttr_3_0(inst, ctx);
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }

    public final boolean isExtension(final String mapname) {
        // Accepting FilterValue lets this marshaller pass FilterValue's baseMarshal check.
        return mapname.equals("com.raldaro.wcf.core.filter.ListSizeValue") ||
                mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

}
