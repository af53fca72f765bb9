/*
 * Represents a conjunction over an ordered list of child conditions held by the Conditions base
 * class. Equality and hashing delegate to that child list, so order and duplicates matter. The
 * static JiBX hook reads child conditions one after another while the Condition unmarshaller
 * reports another one present, appending each. Marshalling writes them back in list order through
 * the Condition marshaller.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionsAnd;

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

public final class ConditionsAndImpl extends Conditions implements ConditionsAnd, IUnmarshallable, IMarshallable
{

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public ConditionsAndImpl()
	{
	}

	public ConditionsAndImpl(@NotNull Condition... conditions)
	{
		super(conditions);
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || !(o instanceof ConditionsAnd))
		{
			return false;
		}

		final ConditionsAnd that = (ConditionsAnd) o;
		// List equality compares element by element in order, so an AND of A then B differs from B
		// then A. It can equal any ConditionsAnd implementation holding an equal list.
		return this.getConditions().equals(that.getConditions());
	}

	public int hashCode()
	{
		return getConditions().hashCode();
	}

	public static ConditionsAndImpl JiBX_configTypes_newinstance_2_0(ConditionsAndImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		if (instance == null)
		{
			instance = new ConditionsAndImpl();
		}
		return instance;
	}

	public static ConditionsAndImpl JiBX_configTypes_unmarshal_2_0(ConditionsAndImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		context.pushTrackedObject(instance);
		// Loops until the next element is not a recognised condition, so an element with zero
		// children is accepted and leaves the list empty.
		while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.data.query.Condition")
				.isPresent(context))
		{
			// Passing null makes the unmarshaller create each child fresh, and each child is
			// appended after whatever the instance already holds.
			instance.addCondition((Condition) ((IUnmarshallingContext) context)
					.getUnmarshaller("com.raldaro.wcf.data.query.Condition").unmarshal(null, context));
		}
		context.popObject();
		return instance;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.conditions.ConditionsAndImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext context) throws JiBXException
	{
		context.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionsAndImpl").unmarshal(this, context);
	}

	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.conditions.ConditionsAndImpl";
	}

	public static void JiBX_module_marshal_2_0(ConditionsAndImpl instance, MarshallingContext context)
			throws JiBXException
	{
		context.pushObject(instance);
		// Walks the children in insertion order through the base iterator, so the order written
		// matches the order that unmarshalling appends them back.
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
		context.getMarshaller("com.raldaro.wcf.core.conditions.ConditionsAndImpl").marshal(this, context);
	}
}
