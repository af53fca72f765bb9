/*
 * Reads a type element, or any element that the EnumConfigTypeImpl reader accepts, into a
 * ConfigTypeImpl-compatible object. isPresent accepts either form, so ConfigTypeRegistry's loop
 * can collect both kinds in one pass. Without a target object, unmarshal picks the class from the
 * current element and hands enum elements wholly to the enum reader.
 */
package com.raldaro.wcf.core.module.config.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConfigTypeImpl_access implements IUnmarshaller
{


    //~ Methods ----------------------------------------------------------------

    public final boolean isPresent(IUnmarshallingContext uctx) throws JiBXException
    {
        return uctx.isAt(null, "type") || uctx.getUnmarshaller(
            "com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl")
                .isPresent(uctx);
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext uctx) throws JiBXException
    {
        UnmarshallingContext ictx = (UnmarshallingContext)uctx;
        if (obj == null) {
            // A plain type element is built here. Anything else must satisfy the enum reader,
            // which reads it fully; it returns early and skips the type parsing below.
            if (uctx.isAt(null, "type")) {
                obj = ConfigTypeImpl.JiBX_configTypes_newinstance_2_0(null, ictx);
            } else {
                IUnmarshaller unlo = uctx.getUnmarshaller(
                        "com.raldaro.wcf.core.module.config.impl.EnumConfigTypeImpl");
                if (!unlo.isPresent(uctx)) {
                    // Thrown when the current element is neither a type element nor one the enum
                    // reader accepts, naming the element that was found.
                    throw new JiBXException("Element " + ictx.currentNameString() + 
                        " has no mapping that extends com.raldaro.wcf.core.module.config.impl.ConfigTypeImpl");
                }
                obj = unlo.unmarshal(null, uctx);
                return obj;
            }
        }
        // When the caller passes an existing object, it is cast and parsed as a type element with
        // no check for the enum form.
        ConfigTypeImpl inst = (ConfigTypeImpl)obj;
        ictx.parseToStartTag(null, "type");
        inst = ConfigTypeImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, ictx);
        ictx.parsePastStartTag(null, "type");
        inst = ConfigTypeImpl.JiBX_configTypes_unmarshal_2_0(inst, ictx);
        ictx.parsePastCurrentEndTag(null, "type");
        return inst;
    }
}
