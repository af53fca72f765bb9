/*
 * Chooses the TimeRange unmarshaller for the current element in the config types binding. Three
 * implementations are asked in a fixed order: calendar-aligned, last-N, then custom. isPresent
 * reports whether any of them recognises the element, and unmarshal delegates to the first that
 * does. An existing TimeRange passed in is not refilled; the parser advances one event and the
 * adapter only tracks the object.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_configTypesTimeRange_access
	implements org.jibx.runtime.IUnmarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_configTypesTimeRange_access() {
	}
	
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		if (ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange").isPresent(ictx)
			) {
			return true;
		}
		return false;
	}
	
	public final Object unmarshal(Object old, org.jibx.runtime.IUnmarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		org.jibx.runtime.IUnmarshaller iuf = null;
		// A fresh instance is built only when old is null. If, for example, both the
		// LastNTimeRange and the CustomTimeRange unmarshallers matched, LastNTimeRange would build
		// it because it is asked first.
		if (old == null) {
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			// This is thrown only when none of the three implementations recognises the element,
			// and the message carries that element's name.
			throw new org.jibx.runtime.JiBXException("Element " + ((org.jibx.runtime.impl.UnmarshallingContext)ictx).currentNameString() +
				" has no mapping that extends com.raldaro.wcf.core.component.TimeRange");
		} else {
			com.raldaro.wcf.core.component.TimeRange obj = (com.raldaro.wcf.core.component.TimeRange)old;
			((org.jibx.runtime.impl.UnmarshallingContext)ictx).next();
			return com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_2(obj, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
		}
	}
}
