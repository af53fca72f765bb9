/*
 * Reads one enum-type element into an EnumConfigTypeImpl. The ConfigTypeImpl reader delegates to
 * it for enum elements. When no object is given, unmarshal creates one, then reads the attributes,
 * steps past the start tag, reads the content and consumes the end tag.
 */
package com.raldaro.wcf.core.module.config.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesEnumConfigTypeImpl_access implements IUnmarshaller
{


    //~ Methods ----------------------------------------------------------------

    public final boolean isPresent(IUnmarshallingContext uctx) throws JiBXException
    {
        return uctx.isAt(null, "enum-type");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext uctx) throws JiBXException
    {
        UnmarshallingContext ictx = (UnmarshallingContext)uctx;
        if (obj == null) {
            // Uses EnumConfigTypeImpl's _3_0 helpers, whereas the type reader calls
            // ConfigTypeImpl's _2_0 helpers.
            obj = EnumConfigTypeImpl.JiBX_configTypes_newinstance_3_0(null, ictx);
        }
        EnumConfigTypeImpl inst = (EnumConfigTypeImpl)obj;
        ictx.parseToStartTag(null, "enum-type");
        inst = EnumConfigTypeImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ictx);
        ictx.parsePastStartTag(null, "enum-type");
        inst = EnumConfigTypeImpl.JiBX_configTypes_unmarshal_3_0(inst, ictx);
        ictx.parsePastCurrentEndTag(null, "enum-type");
        return inst;
    }
}
