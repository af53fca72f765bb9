/*
 * Represents a condition that checks against a named type and stores only the type name string.
 * Static JiBX hooks read and write the name as a "type-name" attribute. They handle attributes
 * only and leave element positioning to the caller. The instance marshal and unmarshal methods
 * delegate to the handlers registered for this class.
 */
package com.raldaro.wcf.core.conditions;

import com.raldaro.wcf.data.query.ConditionIsSubType;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public final class ConditionIsSubTypeImpl implements ConditionIsSubType, IUnmarshallable, IMarshallable
{
	/**
	 * Null until the constructor, the setter or unmarshalling sets it; getTypeName maps null to an
	 * empty string, so equals and hashCode never see null.
	 */
	private String typeName;

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public ConditionIsSubTypeImpl()
	{
	}

	public ConditionIsSubTypeImpl(@NotNull String typeName)
	{
		this.typeName = typeName;
	}

	@Override
	@NotNull
	public String getTypeName()
	{
		return typeName != null ? typeName : "";
	}

	public void setTypeName(@NotNull String typeName)
	{
		this.typeName = typeName;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		else if (o == null || !(o instanceof ConditionIsSubType))
		{
			return false;
		}

		final ConditionIsSubType that = (ConditionIsSubType) o;
		// Matches any ConditionIsSubType with the same name; an unset name equals an explicit
		// empty name, because both read as an empty string.
		return this.getTypeName().equals(that.getTypeName());
	}

	public int hashCode()
	{
		return getTypeName().hashCode();
	}

	public static ConditionIsSubTypeImpl JiBX_configTypes_newinstance_1_0(ConditionIsSubTypeImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		if (instance == null)
		{
			instance = new ConditionIsSubTypeImpl();
		}
		return instance;
	}

	public static ConditionIsSubTypeImpl JiBX_configTypes_unmarshalAttr_1_0(ConditionIsSubTypeImpl instance,
			UnmarshallingContext context) throws JiBXException
	{
		// The instance stays on the context's object stack only while its attribute is read, so
		// the push and pop must stay paired.
		context.pushTrackedObject(instance);
		instance.typeName = context.attributeText(null, "type-name");
		context.popObject();
		return instance;
	}

	public String JiBX_className() {
		return "com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext context) throws JiBXException
	{
		context.getUnmarshaller("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl").unmarshal(this, context);
	}

	@Override
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl";
	}

	public static void JiBX_module_marshalAttr_1_0(ConditionIsSubTypeImpl instance, MarshallingContext context)
			throws JiBXException
	{
		context.pushObject(instance);
		// Writes the raw field rather than getTypeName, so an unset name is passed through as
		// null, not as an empty string.
		context.attribute(0, "type-name", instance.typeName);
		context.popObject();
	}

	@Override
	public void marshal(IMarshallingContext context) throws JiBXException
	{
		context.getMarshaller("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl").marshal(this, context);
	}
}
