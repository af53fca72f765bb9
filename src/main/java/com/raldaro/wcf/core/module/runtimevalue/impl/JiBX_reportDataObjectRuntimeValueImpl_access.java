/*
 * Reads and writes a DataObjectRuntimeValueImpl as an empty "data-object-rv" element that carries
 * only attributes. unmarshal creates or reuses the instance, reads the attributes on the start
 * tag, and moves past the end tag without reading content. marshal writes the start tag and its
 * attributes, then closes the tag as empty. The base dispatcher uses isPresent to route
 * "data-object-rv" elements here.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportDataObjectRuntimeValueImpl_access implements IUnmarshaller,IMarshaller
{
		
	
	public final boolean isExtension(String mapped) {
		// Naming BaseRuntimeValue here is what makes baseMarshal accept this marshaller for
		// data-object values.
		return mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl") ||
		
			mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		
		return ctx.isAt(null, "data-object-rv");
	}

	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		 
		com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl inst;
		if (obj == null) {
			// A null target means a new instance from the static factory; otherwise the given
			// object is filled in place.
			inst = (com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl)DataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ictx);
		} else {
			inst=(com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl)obj;
		}
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		ctx.parseToStartTag(null, "data-object-rv");
		// handle attribute fields
		
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst,ctx);
		// handle element content
		ctx.parsePastStartTag(null, "data-object-rv");
		
		// No child content is read; the parser moves past the end tag so reading resumes at the
		// next sibling.
		ctx.parsePastCurrentEndTag(null, "data-object-rv");
		return inst;
	}

	
	/**
	 * Because closeStartEmpty ends the start tag with no content, this mapping never writes child
	 * elements.
	 */
	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
		mctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
		com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl inst;
		inst = (com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl)obj;
		MarshallingContext ictx = (MarshallingContext)mctx;
		// start tag
		ictx.startTagAttributes(0, "data-object-rv");
		
		// marshal attribute fields
		com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ictx);
		
		// complete tag
		ictx.closeStartEmpty();
		mctx.popNamespaces();
	}

}
