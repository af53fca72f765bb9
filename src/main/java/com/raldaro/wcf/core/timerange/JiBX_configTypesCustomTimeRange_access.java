/*
 * Turns a custom-time-range XML element into a CustomTimeRange for JiBX. It follows the same
 * parsing order as the calendar-aligned reader: position on the start tag, read the attributes,
 * then skip past the start and end tags.
 */
package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesCustomTimeRange_access implements IUnmarshaller {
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
        // A start or end attribute of -1 becomes EARLIEST_START_DATE or NOW, and a missing focus
        // defaults to 0; postSet runs only after all four attributes are set.
        instance = CustomTimeRange.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "custom-time-range");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "custom-time-range");
        return instance;
    }
}
