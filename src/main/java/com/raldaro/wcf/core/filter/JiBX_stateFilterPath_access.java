/*
 * Reads and writes a FilterPath as a filter-path element that holds both attributes and child
 * content. unmarshal reads the attributes on the start tag, moves past it, reads the content and
 * then consumes the end tag. marshal writes the attributes, closes the start tag for content,
 * writes the content and ends the element. The order of the attribute and content steps must match
 * between the two directions.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateFilterPath_access implements IUnmarshaller, IMarshaller {

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "filter-path");
    }

    public final Object unmarshal(Object obj,
                                  IUnmarshallingContext ctx) throws JiBXException {
        FilterPath instance = (FilterPath) obj;
        UnmarshallingContext uctx = (UnmarshallingContext) ctx;
        if (instance == null) {
            instance = FilterPath.JiBX_module_newinstance_1_0(instance, (UnmarshallingContext) uctx);
        }
        uctx.parseToStartTag(null, "filter-path");
        instance = FilterPath.JiBX_module_unmarshalAttr_1_0(instance, (UnmarshallingContext) uctx);
        uctx.parsePastStartTag(null, "filter-path");
        instance = FilterPath.JiBX_module_unmarshal_1_0(instance, (UnmarshallingContext) uctx);
        uctx.parsePastCurrentEndTag(null, "filter-path");
        return instance;
    }

    public final void marshal(Object obj,
                              IMarshallingContext ictx) throws JiBXException {
        // bind root component
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        FilterPath inst = (FilterPath) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagAttributes(0, "filter-path");
        FilterPath.JiBX_module_marshalAttr_1_0(inst, ctx);
        // Ends the start tag so no more attributes can follow; the content written next goes
        // inside the element.
        ctx.closeStartContent();
        FilterPath.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "filter-path");
        ictx.popNamespaces();
    }

    public final boolean isExtension(final String mapname) {
        // Only its own mapping name is accepted, so this marshaller does not count as an extension
        // of FilterValue.
        return mapname.equals("com.raldaro.wcf.core.filter.FilterPath");
    }

}
