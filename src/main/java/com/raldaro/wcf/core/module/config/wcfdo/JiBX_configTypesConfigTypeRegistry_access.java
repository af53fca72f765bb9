/*
 * Reads the types root element for the registry. isPresent tests for a types start tag. unmarshal
 * uses the given registry or creates one, steps past the start tag, lets the registry read and
 * register each contained type, then consumes the end tag.
 */
package com.raldaro.wcf.core.module.config.wcfdo;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesConfigTypeRegistry_access implements IUnmarshaller
{


    //~ Methods ----------------------------------------------------------------

    public final boolean isPresent(IUnmarshallingContext uctx) throws JiBXException
    {
        return uctx.isAt(null, "types");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext uctx) throws JiBXException
    {
        UnmarshallingContext ictx = (UnmarshallingContext)uctx;
        if (obj == null) {
            obj = ConfigTypeRegistry.JiBX_configTypes_newinstance_1_0(null, ictx);
        }
        ConfigTypeRegistry inst = (ConfigTypeRegistry)obj;
        // Steps straight past the start tag with no attribute step, because this reader reads
        // nothing from the root's attributes.
        ictx.parsePastStartTag(null, "types");
        inst = ConfigTypeRegistry.JiBX_configTypes_unmarshal_1_0(inst, ictx);
        ictx.parsePastCurrentEndTag(null, "types");
        return inst;
    }
}
