package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Null runtime value which always returns null.
 */
public class NullRuntimeValue extends BaseRuntimeValue implements IUnmarshallable, IMarshallable
{
	/**
	 * Instance 
	 */
	public static final NullRuntimeValue INSTANCE = new NullRuntimeValue();
	
	/**
	 * Constructor.
	 */
	NullRuntimeValue()
	{
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue#accept(com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor)
	 */
	public void accept(RuntimeValueVisitor visitor)
	{
	}
	
	/**
	 * Get the value of this runtime value, which is always null.
	 * 
	 * @param componentContext
	 *         information about the component context (user, parent runtime values, etc)
	 * @param timeRange
	 *         the time range to use for this value
	 * @return always null
	 * @throws RuntimeValueException if a fatal error occurred that prevented data from being returned
	 */
	@Nullable
	public Object getValue(@NotNull final ComponentContext componentContext,
						   @Nullable final TimeRange timeRange)
			throws RuntimeValueException
	{
		// No lookup is made, so this never throws RuntimeValueException.
		return null;
	}
	
	/**
	 * Get the value data point for this runtime value, which is always the null data point.
	 * 
	 * @param componentContext
	 *         information about the component context (user, parent runtime values, etc)
	 * @param timeRange
	 *         the time range to use for this value
	 * @return the value data point
	 */
	@NotNull
	public DataPoint getDataPoint(@NotNull final ComponentContext componentContext,
								  @Nullable final TimeRange timeRange)
	{
		// Returns the shared null data point, never a new one.
		return SimpleDataPoint.NULL_VALUE;
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.wcf.core.module.runtimevalue.RuntimeValue#renderXmlId(java.io.Writer)
	 */
	public void renderXmlId(@NotNull Writer out) throws IOException
	{
		// The XML id is always the fixed text null.
		out.append("null");
	}
	
	/**
	 * Get a data point for each value in this runtime value. There is only
	 * the single null data point.
	 * 
	 * @param componentContext
	 *         information about the component context (user, parent runtime values, etc)
	 * @param timeRange
	 *         the time range to use for this value
	 * @return a set of data points for this runtime value
	 */
	@NotNull
	public DataPoint[] getDataPoints(@NotNull final ComponentContext componentContext,
									 @Nullable final TimeRange timeRange)
	{
		// The array is never empty. It always holds exactly one element, the shared null data
		// point.
		return new DataPoint[]{SimpleDataPoint.NULL_VALUE};
	}
	
	@NotNull
	public ValueMetaData getMetaData(@NotNull final ComponentContext componentContext,
									 @NotNull final ContextKeyMetaDataProvider provider,
									 boolean ignoreRenderer)
	{
		// The metadata carries only a localized message saying the value has no type.
		return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "nullRvNoType"));
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue#allowsParameters()
	 */
	public boolean allowsParameters()
	{
		// Neither parameters nor an on-null value apply to this value, and the same holds for
		// allowsOnNull below.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue#allowsOnNull()
	 */
	public boolean allowsOnNull()
	{
		return false;
	}
	
	/**
	 * Get the debugging string for this runtime value.
	 *
	 * @return the debugging string
	 */
	public String toString()
	{
		return "NullRuntimeValue";
	}
	
	/* (non-Javadoc)
	 * @see com.raldaro.wcf.core.module.runtimevalue.RuntimeValue#renderLongHtmlSummary(java.lang.Appendable, com.raldaro.wcf.core.module.Module, java.lang.String, com.raldaro.wcf.core.component.ComponentContext)
	 */
	public void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module currentModule, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException
	{
		out.append(Constants.I18N.getString(componentContext.getLocale(), "nullRV"));
	}
	
	/**
	 * Get a short summary of this runtime value.
	 * 
	 * @param locale
	 *         the locale for i18n messages
	 * @return the short description
	 */
	@NotNull
	public String getShortSummary(@NotNull Locale locale)
	{
		return Constants.I18N.getString(locale, "nullRV");
	}
	
	/**
	 * Get the equals.
	 * 
	 * @param o
	 *         the other object
	 * @return whether equal or not
	 */
	public boolean equals(Object o)
	{
		// Every NullRuntimeValue equals every other, so instances created during unmarshalling
		// compare equal to INSTANCE.
		if (this == o)
		{
			return true;
		}
		return (o instanceof NullRuntimeValue);
	}
	
	/**
	 * Override hashCode.
	 * 
	 * @return the hash code
	 */
	public int hashCode()
	{
		// A constant hash code stays consistent with equals, because all instances are equal.
		return 17;
	}
	
	/**
	 * Create a new instance if none is supplied.
	 * 
	 * @param temp
	 * @param ctx
	 * @return the instance to unmarshal into
	 * @throws JiBXException
	 */
	public static NullRuntimeValue JiBX_configTypes_newinstance_2_0(NullRuntimeValue temp, UnmarshallingContext ctx) throws JiBXException
	{
		// JiBX passes null when no existing object is supplied. A fresh instance is created in
		// that case, not INSTANCE.
		if (temp == null)
		{
			temp = new NullRuntimeValue();
		}
		return temp;
	}
	
	/**
	 * Allow the superclass to handle parsing.
	 * 
	 * @param temp
	 * @param ctx
	 * @return the unmarshalled value
	 * @throws JiBXException
	 */
	public static NullRuntimeValue JiBX_configTypes_unmarshalAttr_2_0(NullRuntimeValue temp, UnmarshallingContext ctx) throws JiBXException
	{
		// This object is pushed as tracked before the base class reads its attributes and popped
		// afterwards, so the context's object stack is left as it was found.
		ctx.pushTrackedObject(temp);
		BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(temp, ctx);
		ctx.popObject();
		return temp;
	}
	
	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue";
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IUnmarshallable#unmarshal(org.jibx.runtime.IUnmarshallingContext)
	 */
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
	{
		// The lookup key must match JiBX_getName and the class name used in the binding.
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue").unmarshal(this, ctx);
	}
	
	/* (non-Javadoc)
	 * @see org.jibx.runtime.IUnmarshallable#JiBX_getName()
	 */
	public String JiBX_getName()
	{
		return "com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue";
	}
	
	/**
	 * Allow the superclass to handle attribute marshalling.
	 * 
	 * @param instance 
	 * @param ctx
	 * @throws JiBXException
	 */
	public static void JiBX_module_marshalAttr_2_0
	(NullRuntimeValue instance, MarshallingContext ctx) throws JiBXException
	{
		// This instance is pushed while the base class writes its attributes and popped
		// afterwards, so the object stack stays balanced.
		ctx.pushObject(instance);
		BaseRuntimeValue.JiBX_module_marshalAttr_1_0(instance, ctx);
		ctx.popObject();
	}
	
	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshallable#marshal(org.jibx.runtime.IMarshallingContext)
	 */
	public void marshal(IMarshallingContext ctx) throws JiBXException
	{
		ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue").marshal(this, ctx);
	}
	
	// JiBX binding factories for this class
	public static final String JiBX_bindingList = ""
		+ "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory"
	    + "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory"
	    + "|com.raldaro.wcf.core.util.JiBX_reportFactory"
	    + "|com.raldaro.wcf.core.settings.JiBX_settingsFactory"
	    + "|com.raldaro.wcf.core.settings.JiBX_stateFactory"
		+ "|";
	
}
