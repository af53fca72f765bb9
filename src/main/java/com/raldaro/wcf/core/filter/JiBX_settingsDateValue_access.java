/*
 * Maps an EnumValue to and from an enum-value element. Unlike the attribute-only values, it holds
 * child content and no attributes. Unmarshalling steps past the start tag and lets EnumValue read
 * the nested content. Marshalling writes a full start tag, the content, and a matching end tag,
 * all inside the settings factory's namespaces.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsDateValue_access implements IUnmarshaller, IMarshaller {


    public JiBX_settingsDateValue_access() {
    }

    /**
     * Answers true for DateValue or FilterValue. This lets a FilterValue marshaller delegate to
     * this one.
     */
    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.DateValue") ||
            mapName.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "date-value");
    }

    /**
     * Returns obj filled in if it was given, or a new DateValue if obj was null.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        DateValue inst = obj == null?null:(DateValue)obj;
        if(inst == null) {
            inst = DateValue.JiBX_module_newinstance_2_0(null, ctx);
        }
        ctx.parseToStartTag(null, "date-value");
        // This call sits between the tag positioning calls because attributes belong to the start
        // tag.
        inst = DateValue.JiBX_module_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "date-value");
        ctx.parsePastCurrentEndTag(null, "date-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        DateValue inst = (DateValue)obj;
        // Namespace index 0 is used for the tag name, and the attributes follow before the tag is
        // closed as empty.
        ctx.startTagAttributes(0, "date-value");
        DateValue.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }
}
