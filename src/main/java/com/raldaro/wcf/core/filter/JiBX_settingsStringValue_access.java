/*
 * Maps a StringValue to and from an empty string-value element holding only attributes, with
 * StringValue's static helpers doing the attribute work. Parsing locates the start tag, reads
 * attributes, and then steps past the start and end tags. Writing runs inside the namespaces of
 * the settings factory. That is the only way it differs from the module-factory StringValue
 * mapper.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsStringValue_access implements IUnmarshaller, IMarshaller {


    public JiBX_settingsStringValue_access() {
    }

    /**
     * True for StringValue and for FilterValue, so FilterValue's baseMarshal will delegate a
     * StringValue here.
     */
    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.StringValue") ||
            mapName.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "string-value");
    }

    /**
     * Reuses obj when non-null. Otherwise it builds a StringValue first, then reads its attributes
     * in place.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        StringValue inst = obj == null?null:(StringValue)obj;
        if(inst == null) {
            inst = StringValue.JiBX_module_newinstance_2_0(null, ctx);
        }
        ctx.parseToStartTag(null, "string-value");
        inst = StringValue.JiBX_module_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "string-value");
        ctx.parsePastCurrentEndTag(null, "string-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        StringValue inst = (StringValue)obj;
        // The tag is opened for attributes, and closeStartEmpty then ends it as an empty element.
        ctx.startTagAttributes(0, "string-value");
        StringValue.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }
}
