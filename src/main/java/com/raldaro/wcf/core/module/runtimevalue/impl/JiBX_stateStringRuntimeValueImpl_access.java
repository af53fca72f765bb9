package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller and unmarshaller for the 'string-rv' element of the
 * state binding.
 */
public class JiBX_stateStringRuntimeValueImpl_access implements
		IUnmarshaller, IMarshaller
{
	
	/**
	 * Constructor.
	 */
	public JiBX_stateStringRuntimeValueImpl_access() {
		super();
	}

	/**
	 * Check whether the context is positioned at a 'string-rv' element.
	 * 
	 * @param ictx
	 * @return true if positioned at a 'string-rv' element
	 * @throws JiBXException
	 */
	public final boolean isPresent(IUnmarshallingContext ictx)
			throws JiBXException {
		return ictx.isAt(null, "string-rv");
	}

	/* (non-Javadoc)
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 * org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException
	{
		// The context is cast to the runtime implementation class, so only a context created by
		// the JiBX runtime can be passed in.
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		StringRuntimeValueImpl inst;
		// With no target object a new instance is created; otherwise the caller's object is filled
		// in place and returned.
		if (obj == null) {
			inst = StringRuntimeValueImpl
			.JiBX_configTypes_newinstance_3_0(null, ctx);
		} else {
			inst = (StringRuntimeValueImpl)obj;
		}

		// Attributes can only be read while the parser is on the start tag, so the order is fixed:
		// reach the tag, read the attributes, step past the tag, read the child content, then
		// consume the end tag.
		ctx.parseToStartTag(null, "string-rv");
		inst = StringRuntimeValueImpl
		.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
		ctx.parsePastStartTag(null, "string-rv");
		inst = StringRuntimeValueImpl
		.JiBX_configTypes_unmarshal_3_0(inst, ctx);

		ctx.parsePastCurrentEndTag(null, "string-rv");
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
		// The state binding's namespaces are pushed for this element and popped only after the end
		// tag is written.
		ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
		StringRuntimeValueImpl inst = (StringRuntimeValueImpl)obj;
		
		// Start the tag and write the attributes
		ctx.startTagAttributes(0, "string-rv");
		StringRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
		
		// Do the nested marshalling
		ctx.closeStartContent();
		StringRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
		
		// Now close the tag
		ctx.endTag(0, "string-rv");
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
				("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl")
			|| mapping.equals
				("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
}
