/*
 * Reads and writes abstract Condition values for the module binding. Unmarshalling tries seven
 * condition implementations in a fixed order, and the first one that recognises the element builds
 * the object. marshal closes the caller's open start tag and passes the object to the shared
 * adapter, which writes nothing further. baseMarshal instead looks up the marshaller for the
 * object's runtime class and delegates to it, but only after isExtension on that marshaller
 * confirms it belongs to the Condition mapping.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_moduleCondition_access
	implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller, org.jibx.runtime.IAbstractMarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_moduleCondition_access() {
	}
	
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// The || chain short-circuits at the first match, so this reports true as soon as one of
		// the seven implementations sees its element.
		if (ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsNullImpl").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionNotImpl").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionComparisonImpl").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionInRangeImpl").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsAndImpl").isPresent(ictx)
			|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsOrImpl").isPresent(ictx)
			) {
			return true;
		}
		return false;
	}
	
	public final Object unmarshal(Object old, org.jibx.runtime.IUnmarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		org.jibx.runtime.IUnmarshaller iuf = null;
		// With no existing object, the first implementation in the order below whose isPresent is
		// true builds a fresh instance; if none match, the exception after the last check names
		// the element.
		if (old == null) {
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsNullImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionNotImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionComparisonImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionInRangeImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsAndImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			iuf = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsOrImpl");
			if (iuf.isPresent(ictx)) {
				return iuf.unmarshal(null, ictx);
			}
			throw new org.jibx.runtime.JiBXException("Element " + ((org.jibx.runtime.impl.UnmarshallingContext)ictx).currentNameString() +
				" has no mapping that extends com.raldaro.wcf.data.query.Condition");
		} else {
			// An existing Condition is not refilled: the parser advances one event and the adapter
			// only pushes and pops the object, then returns it.
			com.raldaro.wcf.data.query.Condition obj = (com.raldaro.wcf.data.query.Condition)old;
			((org.jibx.runtime.impl.UnmarshallingContext)ictx).next();
			return com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_1(obj, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
		}
	}
	
	public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// The module factory's namespaces are pushed before writing and popped at the end, so they
		// apply only within this call.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		com.raldaro.wcf.data.query.Condition iobj = (com.raldaro.wcf.data.query.Condition)obj;
		// just chain through to appropriate marshaller
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		// The adapter only pushes and pops the object, so after the start tag is closed this call
		// adds no content to the element.
		com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter.JiBX_module_marshal_1_4(iobj, (org.jibx.runtime.impl.MarshallingContext)ictx);
		ictx.popNamespaces();
	}
	
	/**
	 * Only the exact Condition type name counts; any other name, including a further base type,
	 * returns false.
	 */
	public final boolean isExtension(String type) {
		// just check immediate extension
		if (type.equals("com.raldaro.wcf.data.query.Condition")) {
			return true;
		}
		return false;
	}
	
	public final void baseMarshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// Dispatch goes by the object's concrete class name, so obj must be non-null and a
		// marshaller must exist for that class.
		org.jibx.runtime.IMarshaller imp = ictx.getMarshaller(obj.getClass().getName());
		// A marshaller whose isExtension rejects the Condition name is refused with an exception,
		// rather than being allowed to write the object.
		if (imp.isExtension("com.raldaro.wcf.data.query.Condition")) {
			imp.marshal(obj, ictx);
		} else {
			throw new org.jibx.runtime.JiBXException("Mapping for type " + obj.getClass().getName() +
				" must extend abstract mapping for type com.raldaro.wcf.data.query.Condition");
		}
	}
}
