/*
 * Maps a ListSizeValue to and from an empty list-size-value element whose fields are all
 * attributes. ListSizeValue's version 3_0 static helpers create the instance and move the
 * attributes. Output is bracketed by the settings factory's namespace push and pop.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsListSizeValue_access implements IUnmarshaller, IMarshaller {


    public JiBX_settingsListSizeValue_access() {
    }

    /**
     * Answers true for ListSizeValue or FilterValue. That makes this marshaller acceptable to
     * FilterValue's baseMarshal.
     */
    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.ListSizeValue") ||
            mapName.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "list-size-value");
    }

    /**
     * Fills obj if given, otherwise creates a ListSizeValue. Attributes are read while the parser
     * is on the start tag, then the parser moves past both the start tag and the end tag.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ListSizeValue inst = obj == null?null:(ListSizeValue)obj;
        if(inst == null) {
            inst = ListSizeValue.JiBX_module_newinstance_3_0(null, ctx);
        }
        ctx.parseToStartTag(null, "list-size-value");
        inst = ListSizeValue.JiBX_module_unmarshalAttr_3_0(inst, ctx);
        ctx.parsePastStartTag(null, "list-size-value");
        ctx.parsePastCurrentEndTag(null, "list-size-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        ListSizeValue inst = (ListSizeValue)obj;
        // The start tag is opened for attributes and then closed as empty, so the element has no
        // body.
        ctx.startTagAttributes(0, "list-size-value");
        ListSizeValue.JiBX_module_marshalAttr_3_0(inst, ctx);
        ctx.closeStartEmpty();
        // Popping restores the namespace set that was active before this element was written.
        ictx.popNamespaces();
    }
}
