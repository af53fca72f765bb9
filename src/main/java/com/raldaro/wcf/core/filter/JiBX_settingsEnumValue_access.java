/*
 * Maps a FilterPath to and from a filter-path element that has both attributes and child content.
 * Each direction has two phases. Attributes are handled while the start tag is open, then the
 * content is handled before the end tag. FilterPath's static helpers do the work for both phases.
 * The settings factory's namespaces apply during output.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsEnumValue_access implements IUnmarshaller, IMarshaller {


    public JiBX_settingsEnumValue_access() {
    }

    /**
     * Answers true for EnumValue and for FilterValue, the abstract base it is registered under.
     */
    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.EnumValue") ||
            mapName.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "enum-value");
    }

    /**
     * With obj null, a new EnumValue is created first. Either way,
     * EnumValue.JiBX_module_unmarshal_2_0 must run after the start tag is consumed and before the
     * end tag.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        EnumValue inst = obj == null?null:(EnumValue)obj;
        if(inst == null) {
            inst = EnumValue.JiBX_module_newinstance_2_0(null, ctx);
        }
        ctx.parsePastStartTag(null, "enum-value");
        inst = EnumValue.JiBX_module_unmarshal_2_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "enum-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        EnumValue inst = (EnumValue)obj;
        // startTag is used here rather than startTagAttributes because no attributes are written.
        // The tag must stay open for content, which is why the method ends with endTag rather than
        // an empty close.
        ctx.startTag(0, "enum-value");
        EnumValue.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "enum-value");
        ictx.popNamespaces();
    }
}
