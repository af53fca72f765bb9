/*
 * Reads and writes objects of the abstract TimeRange type through the JiBX runtime, using the
 * settings factory's namespaces. baseMarshal verifies that the marshaller for an object's runtime
 * class extends the TimeRange mapping before delegating to it. marshal writes the range through
 * JiBX_componentMungeAdapter between a namespace push and pop. unmarshal fills a supplied object,
 * or else dispatches to the first of three concrete range unmarshallers that accepts the current
 * element, as isPresent also tests.
 */
package com.raldaro.wcf.core.util.collections;

import com.raldaro.wcf.core.component.TimeRange;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsTimeRange_access implements IUnmarshaller,
		IMarshaller, IAbstractMarshaller {

	public JiBX_settingsTimeRange_access() {
	}

	public final boolean isExtension(String mapping) {
		// True only for the exact TimeRange class name, the string baseMarshal asks concrete
		// marshallers about.
		return mapping.equals("com.raldaro.wcf.core.component.TimeRange") ? true
				: false;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		// The push must be matched by the pop after the content is written.
		ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
		TimeRange range = (TimeRange) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		// Finishes the open start tag so the range's content is written inside it.
		ctx.closeStartContent();
		JiBX_componentMungeAdapter.JiBX_module_marshal_1_5(range, ctx);
		ictx.popNamespaces();
	}

	public final void baseMarshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		// Calls getClass on obj, so a null obj fails here.
		IMarshaller mrsh = ictx.getMarshaller(obj.getClass().getName());
		if (!mrsh.isExtension("com.raldaro.wcf.core.component.TimeRange")) {
			throw new JiBXException((new StringBuffer()).append("Mapping for type ").append(obj.getClass().getName()).append(" must extend abstract mapping for type ").append("com.raldaro.wcf.core.component.TimeRange").toString());
		}
		else {
			mrsh.marshal(obj, ictx);
			return;
		}
	}

	public final boolean isPresent(IUnmarshallingContext ictx)
			throws JiBXException {
		// Checks calendar-aligned, then last-N, then custom ranges, stopping at the first match;
		// false if none matches.
		return ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange").isPresent(ictx) ? true : false;
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		// A supplied object is filled by the adapter after the parse position moves one event
		// forward.
		if (obj != null) {
			TimeRange range = (TimeRange) obj;
			UnmarshallingContext ctx = (UnmarshallingContext) ictx;
			ctx.next();
			return JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_2(range, ctx);
		}
		// Delegate to the first concrete mapping present at the current element
		IUnmarshaller unmarshaller;
		// The first mapping that accepts the element wins; for an element accepted by
		// CalendarAlignedTimeRange and any other, CalendarAlignedTimeRange is chosen because it is
		// tested first.
		if ((unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange")).isPresent(ictx)) {
			return unmarshaller.unmarshal(null, ictx);
		}
		else {
			// Thrown when no range mapping accepts the element, naming that element.
			throw new JiBXException((new StringBuffer()).append("Element ").append(((UnmarshallingContext) ictx).currentNameString()).append(" has no mapping that extends ").append("com.raldaro.wcf.core.component.TimeRange").toString());
		}
	}
}
