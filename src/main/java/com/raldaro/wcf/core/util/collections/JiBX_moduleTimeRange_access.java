/*
 * Reads and writes abstract TimeRange values for the module binding. Unmarshalling asks the
 * calendar-aligned, last-N and custom implementations in that order, and the first that recognises
 * the element builds the object. marshal closes the caller's open start tag and passes the object
 * to the adapter, which writes nothing more. baseMarshal finds the marshaller for the object's
 * runtime class and uses it only if it reports that it extends TimeRange.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_moduleTimeRange_access
	implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller, org.jibx.runtime.IAbstractMarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_moduleTimeRange_access() {
	}
	
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// The chain short-circuits, so at most three lookups are made and the first true answer
		// ends the check.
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
		// This branch runs only for a null old value; an element that none of the three recognises
		// ends in a JiBXException naming it.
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
			throw new org.jibx.runtime.JiBXException("Element " + ((org.jibx.runtime.impl.UnmarshallingContext)ictx).currentNameString() +
				" has no mapping that extends com.raldaro.wcf.core.component.TimeRange");
		} else {
			// The given TimeRange is kept as is, because the adapter method pushes and pops it
			// without reading any values into it.
			com.raldaro.wcf.core.component.TimeRange obj = (com.raldaro.wcf.core.component.TimeRange)old;
			((org.jibx.runtime.impl.UnmarshallingContext)ictx).next();
			return com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_2(obj, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
		}
	}
	
	public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// The module factory's namespaces are pushed before writing and popped at the end, so they
		// stay in effect only for this element.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		com.raldaro.wcf.core.component.TimeRange iobj = (com.raldaro.wcf.core.component.TimeRange)obj;
		// just chain through to appropriate marshaller
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		// Once the start tag is closed, the adapter only pushes and pops the object, so this
		// element gets no child content from this call.
		com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter.JiBX_module_marshal_1_5(iobj, (org.jibx.runtime.impl.MarshallingContext)ictx);
		ictx.popNamespaces();
	}
	
	/**
	 * This matches the TimeRange name exactly and nothing else, which is what baseMarshal in the
	 * concrete marshallers relies on.
	 */
	public final boolean isExtension(String type) {
		// just check immediate extension
		if (type.equals("com.raldaro.wcf.core.component.TimeRange")) {
			return true;
		}
		return false;
	}
	
	public final void baseMarshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// Lookup goes by the runtime class name, so a null obj fails here with a
		// NullPointerException before any check.
		org.jibx.runtime.IMarshaller imp = ictx.getMarshaller(obj.getClass().getName());
		// A marshaller that does not claim the TimeRange mapping causes an exception instead of
		// writing the object.
		if (imp.isExtension("com.raldaro.wcf.core.component.TimeRange")) {
			imp.marshal(obj, ictx);
		} else {
			throw new org.jibx.runtime.JiBXException("Mapping for type " + obj.getClass().getName() +
				" must extend abstract mapping for type com.raldaro.wcf.core.component.TimeRange");
		}
	}
}
