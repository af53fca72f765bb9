/*
 * Holds an ordered list of TimeRange objects and binds it to a time-ranges element whose children
 * are concrete time-range elements. Unmarshalling keeps asking the abstract TimeRange unmarshaller
 * whether a child is present and appends each one in document order; marshalling walks the list in
 * the same order and writes each item through the abstract TimeRange marshaller. An empty list is
 * written as a time-ranges element with no children.
 */
package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.component.TimeRange;

import java.util.ArrayList;
import java.util.Iterator;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

class TimeRangeList extends ArrayList<TimeRange>  implements IUnmarshallable, IMarshallable {

	public void addTimeRange(TimeRange timeRange){
		add(timeRange);
    }
	
    public Iterator<TimeRange> timeRangeIterator() {
        return iterator();
    }

    public static TimeRangeList JiBX_timeRanges_newinstance_4_0(TimeRangeList obj, UnmarshallingContext ictx)
				throws JiBXException {
		if (obj == null) {
			obj = new TimeRangeList();
		}
		return obj;
	}

	public static TimeRangeList JiBX_timeRanges_unmarshal_4_0(TimeRangeList obj, UnmarshallingContext ictx)
				throws JiBXException {
		ictx.pushTrackedObject(obj);
		// Each pass builds a new object, since the target is null, for the current child; the loop
		// ends at the first position the TimeRange mapping does not report as present, such as the
		// closing tag.
		while (ictx.getUnmarshaller("com.raldaro.wcf.core.component.TimeRange").isPresent(ictx)) {
			obj.addTimeRange((TimeRange) ictx.getUnmarshaller("com.raldaro.wcf.core.component.TimeRange").unmarshal(null, ictx));
		}
		ictx.popObject();
		return obj;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.timerange.TimeRangeList";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.TimeRangeList").unmarshal(this, ctx);
	}
	@Override
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.timerange.TimeRangeList";
	}

	public static void JiBX_timeRanges_marshal_4_0(TimeRangeList obj, MarshallingContext mctx) throws JiBXException {
		mctx.pushObject(obj);
		// baseMarshal writes each item with the mapping for its own concrete class, so custom,
		// calendar-aligned and last-N ranges keep their own element names within one list.
		for (Iterator iter = obj.timeRangeIterator(); iter.hasNext();) {
			Object contains = iter.next();
			((IAbstractMarshaller) mctx.getMarshaller("com.raldaro.wcf.core.component.TimeRange")).baseMarshal(contains, mctx);
		}
		mctx.popObject();
	}

	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.raldaro.wcf.core.timerange.TimeRangeList").marshal(this, ctx);
	}
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";
}
