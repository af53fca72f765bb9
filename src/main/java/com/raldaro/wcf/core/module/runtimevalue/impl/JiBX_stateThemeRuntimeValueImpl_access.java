package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller and unmarshaller for the 'theme-rv' element of the
 * state binding.
 */
public class JiBX_stateThemeRuntimeValueImpl_access implements
		IUnmarshaller, IMarshaller
{
	
	/**
	 * Constructor.
	 */
	public JiBX_stateThemeRuntimeValueImpl_access() {
		super();
	}

	/**
	 * Check whether the context is positioned at a 'theme-rv' element.
	 * 
	 * @param ictx
	 * @return true if positioned at a 'theme-rv' element
	 * @throws JiBXException
	 */
	public final boolean isPresent(IUnmarshallingContext ictx)
			throws JiBXException {
		return ictx.isAt(null, "theme-rv");
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 * org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException
	{
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		ThemeRuntimeValueImpl inst;
		// With no target object a new instance is created; otherwise the caller's object is filled
		// in place and returned.
		if (obj == null) {
			inst = ThemeRuntimeValueImpl
			.JiBX_configTypes_newinstance_2_0(null, ctx);
		} else {
			inst = (ThemeRuntimeValueImpl)obj;
		}

		// Only attributes are read. Nothing is unmarshalled between the start and end tags, so the
		// parser goes straight on to the end tag.
		ctx.parseToStartTag(null, "theme-rv");
		inst = ThemeRuntimeValueImpl
		.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
		ctx.parsePastStartTag(null, "theme-rv");

		ctx.parsePastCurrentEndTag(null, "theme-rv");
		return inst;
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object,
	 * org.jibx.runtime.IMarshallingContext)
	 */
	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException
	{
		MarshallingContext ctx = (MarshallingContext)ictx;
		// The state binding's namespaces are pushed for this element and popped once the tag is
		// closed.
		ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
		ThemeRuntimeValueImpl inst = (ThemeRuntimeValueImpl)obj;
		
		// Start the tag and write the attributes
		ctx.startTagAttributes(0, "theme-rv");
		// The attributes are the whole element. The start tag is closed as an empty element, so
		// the output has the form <theme-rv .../>.
		ThemeRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
		
		// The element has no content
		ctx.closeStartEmpty();
		ctx.popNamespaces();
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IUnmarshaller#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String mapping) {
		// Accepts this class's mapping and also the base runtime value mapping, so this handler
		// serves where either one is expected.
		return
			mapping.equals
				("com.raldaro.wcf.core.module.runtimevalue.impl.ThemeRuntimeValueImpl")
			|| mapping.equals
				("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
}
