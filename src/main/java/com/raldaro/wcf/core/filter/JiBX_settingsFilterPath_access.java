/*
 * Serves as the abstract FilterValue mapping. It chooses which concrete value mapping handles an
 * element and checks that concrete marshallers really extend FilterValue. Presence and
 * unmarshalling try six concrete types in a fixed order: BooleanValue, DateValue, EnumValue,
 * NumberValue, StringValue, ListSizeValue. For each, it asks the unmarshaller the context holds
 * for that class name. For an existing instance, only the shared FilterValue content is read.
 * Marshalling writes that shared content into a start tag the caller has already opened.
 * baseMarshal picks the runtime type's marshaller.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsFilterPath_access implements IUnmarshaller, IMarshaller {


    public JiBX_settingsFilterPath_access() {
    }

    /**
     * Only FilterPath itself is matched. FilterPath is not treated as an extension of FilterValue.
     */
    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.FilterPath");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "filter-path");
    }

    /**
     * The steps run in this order: reach the start tag, read attributes, pass the start tag, read
     * content, pass the end tag. Reading content before passing the start tag would leave the
     * parser on the wrong event. A null obj yields a new FilterPath.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        FilterPath inst = obj == null?null:(FilterPath)obj;
        if(inst == null) {
            inst = FilterPath.JiBX_module_newinstance_1_0(null, ctx);
        }
        ctx.parseToStartTag(null, "filter-path");
        inst = FilterPath.JiBX_module_unmarshalAttr_1_0(inst, ctx);
        ctx.parsePastStartTag(null, "filter-path");
        inst = FilterPath.JiBX_module_unmarshal_1_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "filter-path");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        FilterPath inst = (FilterPath)obj;
        ctx.startTagAttributes(0, "filter-path");
        FilterPath.JiBX_module_marshalAttr_1_0(inst, ctx);
        // closeStartContent ends the attribute list but leaves the element open, so
        // JiBX_module_marshal_1_0 can write child content before endTag closes it.
        ctx.closeStartContent();
        FilterPath.JiBX_module_marshal_1_0(inst, ctx);
        ctx.endTag(0, "filter-path");
        ictx.popNamespaces();
    }
}
