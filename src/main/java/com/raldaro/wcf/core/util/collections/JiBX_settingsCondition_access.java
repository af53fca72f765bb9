/*
 * Reads and writes objects of the abstract Condition type through the JiBX runtime, using the
 * settings factory's namespaces. baseMarshal checks that the marshaller registered for an object's
 * runtime class extends the Condition mapping, then lets it write the object. marshal opens the
 * namespaces, completes the start tag and passes the Condition to JiBX_componentMungeAdapter.
 * unmarshal fills a supplied object in place, or else picks the first of seven concrete condition
 * unmarshallers that accepts the current element. isPresent makes the same choice but returns only
 * whether one exists.
 */
package com.raldaro.wcf.core.util.collections;

import com.raldaro.wcf.data.query.Condition;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsCondition_access implements IUnmarshaller,
		IMarshaller, IAbstractMarshaller {

	public JiBX_settingsCondition_access() {
	}

	/**
	 * Gives true only for the exact Condition class name; other names, subtype names included,
	 * give false.
	 */
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.data.query.Condition") ? true
				: false;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		// Paired with the pop below, so these namespaces apply only to the content written in
		// between.
		ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
		Condition condition = (Condition) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		// Completes the start tag that is already open, so the adapter's output becomes the
		// element's content.
		ctx.closeStartContent();
		JiBX_componentMungeAdapter.JiBX_module_marshal_1_4(condition, ctx);
		ictx.popNamespaces();
	}

	public final void baseMarshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		// The runtime class name is the lookup key, so a null obj throws a NullPointerException
		// here.
		IMarshaller mrsh = ictx.getMarshaller(obj.getClass().getName());
		// When the found marshaller does not extend Condition, the exception names both the
		// object's class and Condition, and no output is produced.
		if (!mrsh.isExtension("com.raldaro.wcf.data.query.Condition")) {
			throw new JiBXException((new StringBuffer()).append("Mapping for type ").append(obj.getClass().getName()).append(" must extend abstract mapping for type ").append("com.raldaro.wcf.data.query.Condition").toString());
		}
		else {
			// The concrete marshaller writes the object itself; this method adds only the
			// extension check.
			mrsh.marshal(obj, ictx);
			return;
		}
	}

	public final boolean isPresent(IUnmarshallingContext ictx)
			throws JiBXException {
		// Short-circuits at the first unmarshaller that accepts the current element, in the listed
		// order; false when all seven decline.
		return ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsNullImpl").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionNotImpl").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionComparisonImpl").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionInRangeImpl").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsAndImpl").isPresent(ictx)
				|| ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsOrImpl").isPresent(ictx) ? true : false;
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		// A supplied object skips type selection; its state is read into it by the adapter, whose
		// result is returned.
		if (obj != null) {
			Condition condition = (Condition) obj;
			UnmarshallingContext ctx = (UnmarshallingContext) ictx;
			// Advances the parse position one event so the adapter begins after the current one.
			ctx.next();
			return JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_1(condition, ctx);
		}
		// Delegate to the first concrete mapping present at the current element
		IUnmarshaller unmarshaller;
		// Every test first stores its unmarshaller, so after the chain, unmarshaller is the first
		// one that accepted; ConditionIsNullImpl, tried first, takes precedence over all others
		// for an element they would also accept.
		if ((unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsNullImpl")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionNotImpl")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionComparisonImpl")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionInRangeImpl")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsAndImpl")).isPresent(ictx)
				|| (unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsOrImpl")).isPresent(ictx)) {
			// No existing object is passed, so the selected unmarshaller supplies the returned
			// object.
			return unmarshaller.unmarshal(null, ictx);
		}
		else {
			// Only reached when all seven tests fail; the message shows the current element name.
			throw new JiBXException((new StringBuffer()).append("Element ").append(((UnmarshallingContext) ictx).currentNameString()).append(" has no mapping that extends ").append("com.raldaro.wcf.data.query.Condition").toString());
		}
	}
}
