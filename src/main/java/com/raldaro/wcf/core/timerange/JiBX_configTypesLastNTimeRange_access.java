/*
 * Turns a lastn-time-range XML element into a LastNTimeRange for JiBX; isPresent lets the caller
 * check the element name before unmarshal is called.
 */
package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesLastNTimeRange_access implements IUnmarshaller {
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "lastn-time-range");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        LastNTimeRange instance;
        if (obj == null) {
            // With no target object, the class's static factory hook supplies the instance;
            // otherwise the passed object is cast and filled, so it must be a LastNTimeRange.
            instance = LastNTimeRange.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ctx);
        } else {
            instance = (LastNTimeRange)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "lastn-time-range");
        instance = LastNTimeRange.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "lastn-time-range");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "lastn-time-range");
        return instance;
    }
}
