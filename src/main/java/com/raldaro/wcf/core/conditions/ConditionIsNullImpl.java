/*
 * Represents a condition that tests whether one operand is null. The operand is a data path or a
 * parameter reference, kept in a single untyped field. The getter never returns null: an unset
 * operand reads as a shared empty DataPath, and equality and hashing both go through that getter.
 * Static JiBX hooks create the instance, then read the operand through the unmarshaller registered
 * as "java.lang.Object-0" and write it back through the matching marshaller. The instance
 * unmarshal and marshal methods look up the handler registered for this class and delegate to it.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.ConditionIsNull;
import com.raldaro.wcf.data.query.ParameterReference;
import com.raldaro.wcf.datasupport.util.DataPath;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public final class ConditionIsNullImpl implements ConditionIsNull, Parameterizable, IUnmarshallable, IMarshallable
{
	/**
	 * Shared fallback that getObject returns when no operand is set, so an unset condition
	 * compares equal to one built with an empty path string.
	 */
	private static final DataPath EMPTY_PATH = new DataPath("");

	/**
	 * Holds a Path or ParameterReference from the setters or constructor, or whatever the JiBX
	 * unmarshaller produced; it is null until one of these runs.
	 */
	private Object object;

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public ConditionIsNullImpl()
	{
	}

	public ConditionIsNullImpl(@NotNull String path)
	{
		object = new DataPath(path);
	}

	@Override
	@NotNull
	public Object getObject()
	{
		return object != null ? object : EMPTY_PATH;
	}

	@Override
	@NotNull
	public Set<String> getReferencedParameterNames()
	{
		Set<String> names = new HashSet<String>();
		// Only a parameter reference contributes a name, and a path operand yields an empty set. A
		// fresh set is built on each call, so callers may modify it.
		if (object instanceof ParameterReference)
		{
			names.add(((ParameterReference) object).getParameterName());
		}
		return names;
	}

	public void setObject(@NotNull ParameterReference ref)
	{
		object = ref;
	}

	public void setObject(@NotNull Path path)
	{
		object = path;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || !(o instanceof ConditionIsNull))
		{
			return false;
		}

		final ConditionIsNull that = (ConditionIsNull) o;
		// Compares through getObject on both sides, so it matches any ConditionIsNull
		// implementation with an equal operand, and a null operand is treated as the empty path.
		return this.getObject().equals(that.getObject());
	}

	public int hashCode()
	{
		return getObject().hashCode();
	}

	public static ConditionIsNullImpl JiBX_configTypes_newinstance_1_0(ConditionIsNullImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		if (instance == null)
		{
			instance = new ConditionIsNullImpl();
		}
		return instance;
	}

	public static ConditionIsNullImpl JiBX_configTypes_unmarshal_1_0(ConditionIsNullImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		context.pushTrackedObject(instance);
		Object value;
		// When no element that the registered Object unmarshaller recognises is present, the
		// operand is cleared to null rather than left as it was.
		if (!((IUnmarshallingContext) context).getUnmarshaller("java.lang.Object-0").isPresent(context))
		{
			value = null;
		}
		else
		{
			// The existing operand is passed in so the unmarshaller can fill it in place of
			// creating a new object.
			Object current = instance.object;
			value = ((IUnmarshallingContext) context).getUnmarshaller("java.lang.Object-0").unmarshal(current,
					context);
		}
		instance.object = value;
		context.popObject();
		return instance;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.conditions.ConditionIsNullImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext context) throws JiBXException
	{
		context.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsNullImpl").unmarshal(this, context);
	}

	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.conditions.ConditionIsNullImpl";
	}

	public static void JiBX_module_marshal_1_0(ConditionIsNullImpl instance, MarshallingContext context)
			throws JiBXException
	{
		context.pushObject(instance);
		// A null operand writes nothing, so reading the output back yields null again through the
		// isPresent check in the unmarshal hook.
		if (instance.object != null)
		{
			Object current = instance.object;
			((IMarshallingContext) context).getMarshaller("java.lang.Object-0").marshal(current, context);
		}
		context.popObject();
	}

	@Override
	public void marshal(IMarshallingContext context) throws JiBXException
	{
		context.getMarshaller("com.raldaro.wcf.core.conditions.ConditionIsNullImpl").marshal(this, context);
	}
}
