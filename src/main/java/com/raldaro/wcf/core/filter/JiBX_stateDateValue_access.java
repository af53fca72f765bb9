/*
 * Reads and writes a DateValue as an empty date-value element that carries all its data in
 * attributes. unmarshal fills a passed instance or a new one, reading attributes while the parser
 * sits on the start tag and then skipping to the end tag. marshal mirrors that by opening the tag,
 * writing the attributes and closing it empty. isExtension lets FilterValue's abstract mapping
 * accept this marshaller.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateDateValue_access implements IUnmarshaller, IMarshaller {

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "date-value");
    }

    public final Object unmarshal(Object obj,
                                  IUnmarshallingContext ctx) throws JiBXException {
        DateValue instance = (DateValue) obj;
        UnmarshallingContext uctx = (UnmarshallingContext) ctx;
        if (instance == null) {
            instance = DateValue.JiBX_module_newinstance_2_0(instance, (UnmarshallingContext) uctx);
        }
        // Attributes can only be read while the parser is on this start tag, so the attribute step
        // must come before parsePastStartTag.
        uctx.parseToStartTag(null, "date-value");
        instance = DateValue.JiBX_module_unmarshalAttr_2_0(instance, (UnmarshallingContext) uctx);
        uctx.parsePastStartTag(null, "date-value");
        uctx.parsePastCurrentEndTag(null, "date-value");
        return instance;
    }

    public final void marshal(Object obj,
                              IMarshallingContext ictx) throws JiBXException {
        // bind root component
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        DateValue inst = (DateValue) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagAttributes(0, "date-value");
        DateValue.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }

    /**
     * Accepts both its own mapping name and FilterValue, which is the name FilterValue's
     * baseMarshal checks before delegating here.
     */
    public final boolean isExtension(final String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.DateValue") ||
                mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

}
