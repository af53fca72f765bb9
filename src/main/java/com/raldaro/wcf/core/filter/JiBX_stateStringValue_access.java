/*
 * Reads and writes a StringValue as an empty string-value element with attribute-only data. On
 * reading, a passed instance is filled in place, and a null one is replaced by a new object before
 * the attributes are read from the start tag. On writing, the tag is opened, StringValue writes
 * its attributes and the tag is closed empty. isExtension reports both StringValue and
 * FilterValue, so the abstract FilterValue handling can route here.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateStringValue_access implements IUnmarshaller, IMarshaller {

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "string-value");
    }

    public final Object unmarshal(Object obj,
                                  IUnmarshallingContext ctx) throws JiBXException {
        StringValue instance = (StringValue) obj;
        UnmarshallingContext uctx = (UnmarshallingContext) ctx;
        if (instance == null) {
            instance = StringValue.JiBX_module_newinstance_2_0(instance, (UnmarshallingContext) uctx);
        }
        // The parser is moved onto the string-value start tag first because attribute reads apply
        // to the tag at the current position.
        uctx.parseToStartTag(null, "string-value");
        instance = StringValue.JiBX_module_unmarshalAttr_2_0(instance, (UnmarshallingContext) uctx);
        uctx.parsePastStartTag(null, "string-value");
        uctx.parsePastCurrentEndTag(null, "string-value");
        return instance;
    }

    public final void marshal(Object obj,
                              IMarshallingContext ictx) throws JiBXException {
        // bind root component
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        StringValue inst = (StringValue) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagAttributes(0, "string-value");
        StringValue.JiBX_module_marshalAttr_2_0(inst, ctx);
        // closeStartEmpty ends the element at once, so no content can follow the attributes.
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }

    public final boolean isExtension(final String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.StringValue") ||
                mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

}
