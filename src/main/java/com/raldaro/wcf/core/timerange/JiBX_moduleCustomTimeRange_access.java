/*
 * Reads and writes the custom-time-range XML element for a CustomTimeRange under JiBX.
 * Unmarshalling creates or fills an instance and reads its attributes on the start tag.
 * Marshalling writes an empty element whose attributes come from JiBX_module_marshalAttr_3_0.
 */
package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleCustomTimeRange_access implements IUnmarshaller, IMarshaller {
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "custom-time-range");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        CustomTimeRange instance;
        if (obj == null) {
            instance = CustomTimeRange.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ctx);
        } else {
            instance = (CustomTimeRange)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "custom-time-range");
        instance = CustomTimeRange.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "custom-time-range");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "custom-time-range");
        return instance;
    }

    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        CustomTimeRange dl = (CustomTimeRange)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "custom-time-range");
        // Start and end are written as millisecond values, with -1 standing for
        // EARLIEST_START_DATE or NOW. A null focus is written as focus="-1", which the reader
        // turns back into null. A focus of 0 is left out, and the reader restores it through its
        // default of 0.
        CustomTimeRange.JiBX_module_marshalAttr_3_0(dl, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartEmpty();
        ctx.popNamespaces();
    }

    public final boolean isExtension(String mapping) {
        boolean ret = false;
        if (mapping.equals("com.raldaro.wcf.core.timerange.CustomTimeRange") ||
            mapping.equals("com.raldaro.wcf.core.component.TimeRange")) {
            ret = true;
        }
        return ret;
    }
}
