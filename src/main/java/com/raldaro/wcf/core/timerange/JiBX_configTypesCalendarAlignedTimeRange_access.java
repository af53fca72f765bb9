/*
 * Turns a calendar-time-range XML element into a CalendarAlignedTimeRange for JiBX. It creates a
 * new instance or fills one passed in, reads the attributes while positioned on the start tag,
 * then steps past the end tag without reading any children.
 */
package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesCalendarAlignedTimeRange_access implements IUnmarshaller {
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "calendar-time-range");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        CalendarAlignedTimeRange instance;
        if (obj == null) {
            instance = CalendarAlignedTimeRange.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ctx);
        } else {
            instance = (CalendarAlignedTimeRange)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "calendar-time-range");
        // Attributes can only be read here, after parseToStartTag and before parsePastStartTag
        // moves beyond the tag.
        instance = CalendarAlignedTimeRange.JiBX_configTypes_unmarshalAttr_3_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "calendar-time-range");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "calendar-time-range");
        return instance;
    }
}
