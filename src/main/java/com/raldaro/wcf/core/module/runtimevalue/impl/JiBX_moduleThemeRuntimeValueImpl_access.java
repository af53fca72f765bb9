/*
 * Reads and writes a ThemeRuntimeValueImpl as an empty "theme-rv" element that carries only
 * attributes, using the JiBX runtime marshalling interfaces. A caller can use isPresent to test
 * the current element name before unmarshal reads the whole element, and marshal writes the start
 * tag and its attributes, then closes the tag as empty.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleThemeRuntimeValueImpl_access implements IUnmarshaller,IMarshaller
{
		
	
	public final boolean isExtension(String mapped) {
		// Returns true for the concrete type and for BaseRuntimeValue, so the base mapping's
		// baseMarshal check accepts this marshaller for theme values.
		return mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl") ||
		
			mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		
		return ctx.isAt(null, "theme-rv");
	}

	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		 
		com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl inst;
		if (obj == null) {
			// With no target object, a new instance comes from the static factory on
			// ThemeRuntimeValueImpl; a supplied object is filled in place instead.
			inst = (com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl)ThemeRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ictx);
		} else {
			inst=(com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl)obj;
		}
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		ctx.parseToStartTag(null, "theme-rv");
		// handle attribute fields
		
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst,ctx);
		// handle element content
		ctx.parsePastStartTag(null, "theme-rv");
		
		// No element content is read; the parser moves past the matching end tag so the caller
		// continues at the following sibling.
		ctx.parsePastCurrentEndTag(null, "theme-rv");
		return inst;
	}

	
	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
		// Pushes and pops must stay paired; the popNamespaces at the end restores the namespace
		// state the caller had.
		mctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl inst;
		inst = (com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl)obj;
		MarshallingContext ictx = (MarshallingContext)mctx;
		// start tag
		ictx.startTagAttributes(0, "theme-rv");
		
		// marshal attribute fields
		com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ictx);
		
		// complete tag
		ictx.closeStartEmpty();
		mctx.popNamespaces();
	}

}
