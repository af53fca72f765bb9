/*
 * Dispatches the abstract BaseRuntimeValue mapping to the concrete mapping for each runtime-value
 * element, and handles the attributes that all of them share. isPresent and unmarshal probe the
 * same thirteen concrete unmarshallers in the same fixed order, each keyed by its own element
 * name, and the first one whose element matches the current tag wins. baseMarshal finds the
 * marshaller by the object's runtime class and rejects any marshaller whose isExtension does not
 * name BaseRuntimeValue. When unmarshal is given an existing object, or when marshal is called,
 * this class handles only the shared attributes and writes or checks no element name of its own.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportBaseRuntimeValue_access implements IUnmarshaller,IMarshaller,IAbstractMarshaller
{
		
	
	public final boolean isExtension(String mapped) {
		// Only the base type itself matches; each subclass is recognised through the isExtension
		// of its own marshaller.
		return mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
	public final void baseMarshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		// The lookup uses the runtime class name, so a ThemeRuntimeValueImpl instance goes to the
		// marshaller registered for that class, which writes a "theme-rv" element.
		IMarshaller marshaller = ctx.getMarshaller(obj.getClass().getName());
		// This check depends on every concrete marshaller listing BaseRuntimeValue in its
		// isExtension; if that entry is dropped, marshalling that type fails here with this
		// exception.
		if (!marshaller.isExtension("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")) {
			throw new JiBXException(
				"Mapping for type " + obj.getClass().getName() + 
				" must extend abstract mapping for type com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
		}
		marshaller.marshal(obj, ctx);
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// Returns true as soon as any concrete unmarshaller finds its element at the current
		// position. The list must match the one in unmarshal so that both methods agree on which
		// elements count as runtime values.
		if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl").isPresent(ctx)) {
			return false;
		}
		return true;
	}

	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue inst;
		if (obj == null) {
			IUnmarshaller um;
			// The assignment inside each test keeps the unmarshaller that matched, and || stops at
			// the first match. For a "context-rv" element the first test succeeds, and the context
			// unmarshaller reads the whole element.
			if ((um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.ListRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.EmbeddedQueryRuntimeValueImpl")).isPresent(ictx) || (um=ictx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl")).isPresent(ictx)) {
				return um.unmarshal(null, ictx);
			} else {
				// Reached when the current element matches none of the thirteen known names; the
				// message includes that element's name.
				throw new JiBXException(
					"Element " + ((UnmarshallingContext)ictx).currentNameString() +
					" has no mapping that extends com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
			}
		} else {
			// A supplied object gets no element-name check; the shared attributes are read from
			// the current position, then the parser advances to the next tag.
			inst=(com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue)obj;
		}
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		// handle attribute fields
		
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(inst,ctx);
		// advance to next start or end tag
		ctx.next();
		return inst;
	}

	
	/**
	 * Writes no start or end tag of its own; it adds the shared attributes to a start tag that
	 * must already be open, and closeStartContent then finishes that tag so content can follow.
	 */
	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
		// This mapping pushes the report factory's namespaces, whereas the theme mapping pushes
		// the module factory's.
		mctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
		com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue inst;
		inst = (com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue)obj;
		MarshallingContext ictx = (MarshallingContext)mctx;
		
		// marshal attribute fields
		com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue.JiBX_module_marshalAttr_1_0(inst, ictx);
		
		// complete start tag if necessary
		ictx.closeStartContent();
		mctx.popNamespaces();
	}

}
