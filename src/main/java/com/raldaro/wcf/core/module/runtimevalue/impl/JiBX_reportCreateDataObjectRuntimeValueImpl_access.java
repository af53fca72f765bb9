/*
 * Reads and writes a CreateDataObjectRuntimeValueImpl as a "create-data-object-rv" element that
 * has attributes and child content. unmarshal creates or reuses the instance, reads the attributes
 * on the start tag, steps inside for the content, and then consumes the end tag. marshal writes
 * the same parts in the same order, closing with an explicit end tag. isPresent is one of the
 * thirteen probes the base runtime-value dispatcher uses to pick a concrete mapping.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportCreateDataObjectRuntimeValueImpl_access implements IUnmarshaller,IMarshaller
{
		
	
	public final boolean isExtension(String mapped) {
		// Naming BaseRuntimeValue lets baseMarshal accept this marshaller, and the concrete name
		// matches lookups for this exact type.
		return mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl") ||
		
			mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		
		return ctx.isAt(null, "create-data-object-rv");
	}

	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		 
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl inst;
		if (obj == null) {
			// A null target means a new instance from the static factory; a supplied object is
			// filled in place.
			inst = (com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl)CreateDataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_4_0(null, (UnmarshallingContext)ictx);
		} else {
			inst=(com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl)obj;
		}
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		// The parser moves to the expected start tag first, because the attribute step below reads
		// from that tag.
		ctx.parseToStartTag(null, "create-data-object-rv");
		// handle attribute fields
		
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(inst,ctx);
		// handle element content
		ctx.parsePastStartTag(null, "create-data-object-rv");
		
		// Content can be read only after parsePastStartTag has stepped inside the element; the
		// end-tag call then consumes the closing tag.
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(inst,ctx);
		
		ctx.parsePastCurrentEndTag(null, "create-data-object-rv");
		return inst;
	}

	
	/**
	 * Order matters: attributes are written while the start tag is open, closeStartContent
	 * finishes that tag, and then content and the end tag follow.
	 */
	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
		mctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl inst;
		inst = (com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl)obj;
		MarshallingContext ictx = (MarshallingContext)mctx;
		// start tag
		ictx.startTagAttributes(0, "create-data-object-rv");
		
		// marshal attribute fields
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl.JiBX_module_marshalAttr_4_0(inst, ictx);
		
		// complete start tag if necessary
		ictx.closeStartContent();
		// marshal element content
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl.JiBX_module_marshal_4_0(inst, ictx);
		
		// end tag
		ictx.endTag(0, "create-data-object-rv");
		mctx.popNamespaces();
	}

}
