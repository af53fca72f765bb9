/*
 * Picks which concrete Condition unmarshaller handles the current element in the config types
 * binding. isPresent reports whether any of seven condition implementations recognises the
 * element. unmarshal asks the same seven in the same order and hands the element to the first that
 * accepts it. If an existing Condition is passed in, no implementation is consulted; the parser
 * advances one event and the shared adapter receives the object.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_configTypesCondition_access
	implements org.jibx.runtime.IUnmarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_configTypesCondition_access() {
	}
	
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx)
		throws org.jibx.runtime.JiBXException
	{
		// The || chain stops at the first implementation that reports presence, so the order here
		// affects only how many lookups are made, not the result.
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
		// With no existing object, the order below decides which implementation builds the value:
		// if both the ConditionNotImpl and the ConditionsAndImpl unmarshallers reported presence,
		// the ConditionNotImpl one would win because it is asked first.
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
			// This is reached only when none of the seven match, and the message names the current
			// element so the unmatched input can be found.
			throw new org.jibx.runtime.JiBXException("Element " + ((org.jibx.runtime.impl.UnmarshallingContext)ictx).currentNameString() +
				" has no mapping that extends com.raldaro.wcf.data.query.Condition");
		} else {
			// The existing Condition is returned unchanged, because the adapter method only pushes
			// and pops it on the tracking stack and sets nothing from the XML.
			com.raldaro.wcf.data.query.Condition obj = (com.raldaro.wcf.data.query.Condition)old;
			((org.jibx.runtime.impl.UnmarshallingContext)ictx).next();
			return com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_1(obj, (org.jibx.runtime.impl.UnmarshallingContext)ictx);
		}
	}
}
