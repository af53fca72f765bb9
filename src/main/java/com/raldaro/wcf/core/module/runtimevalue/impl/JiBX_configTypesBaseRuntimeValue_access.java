/*
 * Abstract unmarshaller for BaseRuntimeValue that recognizes any of thirteen concrete runtime
 * value elements. It asks each concrete unmarshaller, registered by class name, in a fixed order.
 * isPresent reports whether the current element matches any of them. unmarshal with no target
 * builds the object through the first matching unmarshaller and throws if none matches. Given an
 * existing object, unmarshal reads only the base attributes and advances the parser.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesBaseRuntimeValue_access implements org.jibx.runtime.IUnmarshaller
{

	
	
	public JiBX_configTypesBaseRuntimeValue_access() {}
	
	/**
	 * Stops at the first match; the same order decides which type wins in unmarshal.
	 */
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// Each concrete unmarshaller checks the current element's name, as the context-rv one does
		// with isAt.
		boolean pres1 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl").isPresent(ctx);
		if(pres1)
		{
			return true;
		}
		boolean pres2 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl").isPresent(ctx);
		if(pres2)
		{
			return true;
		}
		boolean pres3 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl").isPresent(ctx);
		if(pres3)
		{
			return true;
		}
		boolean pres4 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl").isPresent(ctx);
		if(pres4)
		{
			return true;
		}
		boolean pres5 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl").isPresent(ctx);
		if(pres5)
		{
			return true;
		}
		boolean pres6 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl").isPresent(ctx);
		if(pres6)
		{
			return true;
		}
		boolean pres7 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue").isPresent(ctx);
		if(pres7)
		{
			return true;
		}
		boolean pres8 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl").isPresent(ctx);
		if(pres8)
		{
			return true;
		}
		boolean pres9 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl").isPresent(ctx);
		if(pres9)
		{
			return true;
		}
		boolean pres10 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl").isPresent(ctx);
		if(pres10)
		{
			return true;
		}
		boolean pres11 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl").isPresent(ctx);
		if(pres11)
		{
			return true;
		}
		boolean pres12 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl").isPresent(ctx);
		if(pres12)
		{
			return true;
		}
		boolean pres13 = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl").isPresent(ctx);
		if(pres13)
		{
			return true;
		}
		// Reached when no concrete element name matches; IconRuntimeValueImpl relies on this to
		// treat an empty on-null element as null.
		return false;
	}	
	
	public final Object unmarshal(Object oreturn, IUnmarshallingContext ctx)
		throws JiBXException
	{
		// With no target object, the element name alone decides which concrete type is created.
		if (oreturn == null) {
			IUnmarshaller siunmar;
			// siunmar is reused for each candidate, in the same order as isPresent.
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl");
			boolean pres1 = siunmar.isPresent(ctx);
			if(pres1)
			{
				// Passing null makes the concrete unmarshaller create a fresh instance, as the
				// context-rv unmarshaller does through its newinstance hook.
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl");
			boolean pres2 = siunmar.isPresent(ctx);
			if(pres2)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl");
			boolean pres3 = siunmar.isPresent(ctx);
			if(pres3)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl");
			boolean pres4 = siunmar.isPresent(ctx);
			if(pres4)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl");
			boolean pres5 = siunmar.isPresent(ctx);
			if(pres5)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl");
			boolean pres6 = siunmar.isPresent(ctx);
			if(pres6)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue");
			boolean pres7 = siunmar.isPresent(ctx);
			if(pres7)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl");
			boolean pres8 = siunmar.isPresent(ctx);
			if(pres8)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl");
			boolean pres9 = siunmar.isPresent(ctx);
			if(pres9)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl");
			boolean pres10 = siunmar.isPresent(ctx);
			if(pres10)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl");
			boolean pres11 = siunmar.isPresent(ctx);
			if(pres11)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl");
			boolean pres12 = siunmar.isPresent(ctx);
			if(pres12)
			{
				return siunmar.unmarshal(null, ctx);
			}
			siunmar = ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl");
			boolean pres13 = siunmar.isPresent(ctx);
			if(pres13)
			{
				return siunmar.unmarshal(null, ctx);
			}
			else
			{
				// Thrown when the current element matches none of the thirteen mappings; the cast
				// gives access to the element name for the message.
				throw new JiBXException("Element " + ((UnmarshallingContext)ctx).currentNameString() + " has no mapping that extends com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
			}
		}
		else
		{
			// For an existing object there is no element-name check and no child content is read;
			// only base attributes are read before next() moves the parser one event on.
			BaseRuntimeValue value = BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0((BaseRuntimeValue)oreturn,
			(UnmarshallingContext)ctx);
			((UnmarshallingContext)ctx).next();
			return value;
		}
	}	
	
	
	

}
