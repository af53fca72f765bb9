/*
 * Reads one property element into a ConfigPropertyImpl. isPresent reports whether the parser is at
 * a property start tag. unmarshal creates an instance when none is passed, then reads the
 * attributes, the child content and the end tag, in that order, through ConfigPropertyImpl's
 * static helpers.
 */
package com.raldaro.wcf.core.module.config.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConfigPropertyImpl_access implements IUnmarshaller
{


    //~ Methods ----------------------------------------------------------------

    public final boolean isPresent(IUnmarshallingContext uctx) throws JiBXException
    {
        return uctx.isAt(null, "property");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext uctx) throws JiBXException
    {
        UnmarshallingContext ictx = (UnmarshallingContext)uctx;
        if (obj == null) {
            obj = ConfigPropertyImpl.JiBX_configTypes_newinstance_2_0(null, ictx);
        }
        ConfigPropertyImpl inst = (ConfigPropertyImpl)obj;
        ictx.parseToStartTag(null, "property");
        inst = ConfigPropertyImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, ictx);
        ictx.parsePastStartTag(null, "property");
        inst = ConfigPropertyImpl.JiBX_configTypes_unmarshal_2_0(inst, ictx);
        ictx.parsePastCurrentEndTag(null, "property");
        return inst;
    }
}
