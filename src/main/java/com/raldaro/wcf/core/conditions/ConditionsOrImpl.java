/*
 * Represents a disjunction over an ordered list of child conditions kept by the Conditions base
 * class. Equality and hashing use that list directly, so two ORs with the same children in a
 * different order are unequal. Unmarshalling appends each child element the Condition unmarshaller
 * recognises until none remains. Marshalling writes the children in list order through the
 * abstract Condition marshaller.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionsOr;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public final class ConditionsOrImpl extends Conditions implements ConditionsOr, IUnmarshallable, IMarshallable
{

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public ConditionsOrImpl()
	{
	}

	public ConditionsOrImpl(@NotNull Condition... conditions)
	{
		super(conditions);
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || !(o instanceof ConditionsOr))
		{
			return false;
		}

		final ConditionsOr that = (ConditionsOr) o;
		// Order-sensitive: OR of A, B does not equal OR of B, A. A list holding A twice also
		// differs from one holding A once, and any ConditionsOr implementation with an equal list
		// matches.
		return this.getConditions().equals(that.getConditions());
	}

	public int hashCode()
	{
		return this.getConditions().hashCode();
	}

	public static ConditionsOrImpl JiBX_configTypes_newinstance_2_0(ConditionsOrImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		if (instance == null)
		{
			instance = new ConditionsOrImpl();
		}
		return instance;
	}

	public static ConditionsOrImpl JiBX_configTypes_unmarshal_2_0(ConditionsOrImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		context.pushTrackedObject(instance);
		// The loop stops at the first element that is not a recognised condition, so an OR with no
		// children unmarshals to an empty list.
		while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.data.query.Condition")
				.isPresent(context))
		{
			// Each child is created fresh from null and added with addCondition, so children read
			// in are appended after any already present.
			instance.addCondition((Condition) ((IUnmarshallingContext) context)
					.getUnmarshaller("com.raldaro.wcf.data.query.Condition").unmarshal(null, context));
		}
		context.popObject();
		return instance;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.conditions.ConditionsOrImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext context) throws JiBXException
	{
		context.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsOrImpl").unmarshal(this, context);
	}

	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.conditions.ConditionsOrImpl";
	}

	public static void JiBX_module_marshal_2_0(ConditionsOrImpl instance, MarshallingContext context)
			throws JiBXException
	{
		context.pushObject(instance);
		// The base iterator yields the children in insertion order, which keeps the written order
		// equal to the order they are read back.
		Iterator<Condition> iterator = instance.iterateConditions();
		while (iterator.hasNext())
		{
			Object item = iterator.next();
			((IAbstractMarshaller) ((IMarshallingContext) context)
					.getMarshaller("com.raldaro.wcf.data.query.Condition")).baseMarshal(item, context);
		}
		context.popObject();
	}

	@Override
	public void marshal(IMarshallingContext context) throws JiBXException
	{
		context.getMarshaller("com.raldaro.wcf.core.conditions.ConditionsOrImpl").marshal(this, context);
	}
}
