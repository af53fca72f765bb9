/*
 * Represents the negation of a single nested condition. Parameter names come from the nested
 * condition when it is itself Parameterizable, so a tree of conditions can report the parameters
 * it uses. Unmarshalling reads the nested condition through the unmarshaller registered for the
 * Condition interface. Marshalling writes it through that interface's abstract marshaller, so the
 * element produced depends on the nested condition's own runtime type.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionNot;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public final class ConditionNotImpl implements ConditionNot, Parameterizable, IUnmarshallable, IMarshallable
{
	/**
	 * Null on a default-constructed instance until it is set or unmarshalled; getCondition returns
	 * it as is, with no substitute default.
	 */
	private Condition condition;

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public ConditionNotImpl()
	{
	}

	public ConditionNotImpl(@NotNull Condition condition)
	{
		this.condition = condition;
	}

	public Condition getCondition()
	{
		return condition;
	}

	public void setCondition(@NotNull Condition condition)
	{
		this.condition = condition;
	}

	@Override
	@NotNull
	public Set<String> getReferencedParameterNames()
	{
		Set<String> names = new HashSet<String>();
		// A null or non-Parameterizable child contributes nothing and gives an empty set. The
		// child's names are copied into a new set, so the child's own set is never returned.
		if (condition instanceof Parameterizable)
		{
			names.addAll(((Parameterizable) condition).getReferencedParameterNames());
		}
		return names;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || !(o instanceof ConditionNotImpl))
		{
			return false;
		}

		final ConditionNotImpl that = (ConditionNotImpl) o;

		if (condition != null ? !condition.equals(that.condition) : that.condition != null)
		{
			return false;
		}

		return true;
	}

	public int hashCode()
	{
		return condition != null ? condition.hashCode() : 0;
	}

	public static ConditionNotImpl JiBX_configTypes_newinstance_1_0(ConditionNotImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		if (instance == null)
		{
			instance = new ConditionNotImpl();
		}
		return instance;
	}

	public static ConditionNotImpl JiBX_configTypes_unmarshal_1_0(ConditionNotImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		context.pushTrackedObject(instance);
		// The current child is handed to the unmarshaller so it can reuse it, and whatever object
		// comes back replaces the field.
		Condition current = instance.condition;
		instance.condition = (Condition) ((IUnmarshallingContext) context)
				.getUnmarshaller("com.raldaro.wcf.data.query.Condition").unmarshal(current, context);
		context.popObject();
		return instance;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.conditions.ConditionNotImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext context) throws JiBXException
	{
		context.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionNotImpl").unmarshal(this, context);
	}

	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.conditions.ConditionNotImpl";
	}

	public static void JiBX_module_marshal_1_0(ConditionNotImpl instance, MarshallingContext context)
			throws JiBXException
	{
		context.pushObject(instance);
		// baseMarshal on the abstract Condition marshaller writes the child using the mapping for
		// its own runtime type.
		Condition current = instance.condition;
		((IAbstractMarshaller) ((IMarshallingContext) context).getMarshaller("com.raldaro.wcf.data.query.Condition"))
				.baseMarshal(current, context);
		context.popObject();
	}

	@Override
	public void marshal(IMarshallingContext context) throws JiBXException
	{
		context.getMarshaller("com.raldaro.wcf.core.conditions.ConditionNotImpl").marshal(this, context);
	}
}
