package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller and unmarshaller for the &lt;calendar-time-range&gt;
 * element, a concrete extension of the abstract TimeRange mapping.
 */
public class JiBX_timeRangesCalendarAlignedTimeRange_access implements IUnmarshaller, IMarshaller {
	/**
	 * Check whether the parser is positioned at a calendar-time-range element.
	 *
	 * @param ictx
	 * @return true if the element is present
	 * @throws org.jibx.runtime.JiBXException
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		return ictx.isAt(null, "calendar-time-range");
	}

	/**
	 * Unmarshal direct-mapped object.
	 *
	 * @param obj
	 * @param ictx
	 * @return object being unmarshalled
	 * @throws org.jibx.runtime.JiBXException
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		if (obj == null) {
			// A new instance is made only when the caller passes none; a supplied object is filled
			// in place and returned.
			obj = CalendarAlignedTimeRange.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext) ictx);
		}
		((UnmarshallingContext) ictx).parseToStartTag(null, "calendar-time-range");
		// The element carries all its data as attributes, so they are read while the parser sits
		// on the start tag and before it moves past it.
		obj = CalendarAlignedTimeRange.JiBX_configTypes_unmarshalAttr_3_0((CalendarAlignedTimeRange) obj,
			(UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastStartTag(null, "calendar-time-range");
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "calendar-time-range");
		return obj;
	}

	/**
	 * Marshal direct-mapped object.
	 *
	 * @param obj
	 * @param ictx
	 * @throws org.jibx.runtime.JiBXException
	 */
	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		// Namespaces are pushed before the start tag and popped only after it is closed, so the
		// push and pop stay paired for the whole element.
		ictx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
		CalendarAlignedTimeRange range = (CalendarAlignedTimeRange) obj;
		((MarshallingContext) ictx).startTagAttributes(0, "calendar-time-range");
		CalendarAlignedTimeRange.JiBX_module_marshalAttr_3_0(range, (MarshallingContext) ictx);
		((MarshallingContext) ictx).closeStartEmpty();
		ictx.popNamespaces();
	}

	/**
	 * Check for concrete mapping extended directly by current type.
	 *
	 * @param mapname name of the mapping
	 * @return true if extended by concrete mapping, false if not
	 */
	public final boolean isExtension(String mapname) {
		// Returns true for this class's own mapping and for the abstract TimeRange mapping it
		// extends; any other name gives false.
		return mapname.equals("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange")
			|| mapname.equals("com.raldaro.wcf.core.component.TimeRange");
	}

}
