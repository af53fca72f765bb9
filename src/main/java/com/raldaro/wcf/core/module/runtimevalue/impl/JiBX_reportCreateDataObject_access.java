/*
 * Reads and writes a CreateDataObject as an empty "create-data-object" element that carries only
 * attributes. Unlike the runtime-value mappings, its isExtension names only its own class, so
 * baseMarshal would reject it as a BaseRuntimeValue. Also, "create-data-object" is not among the
 * element names the base dispatcher probes.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportCreateDataObject_access implements IUnmarshaller,IMarshaller
{
		
	
	public final boolean isExtension(String mapped) {
		// Only this exact class matches; no base type is listed.
		return mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject");
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		
		return ctx.isAt(null, "create-data-object");
	}

	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		 
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject inst;
		if (obj == null) {
			// A null target means a new instance from the static factory; otherwise the supplied
			// object is filled in place.
			inst = (com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject)com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext)ictx);
		} else {
			inst=(com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject)obj;
		}
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		ctx.parseToStartTag(null, "create-data-object");
		// handle attribute fields
		
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject.JiBX_configTypes_unmarshalAttr_1_0(inst,ctx);
		// handle element content
		ctx.parsePastStartTag(null, "create-data-object");
		
		// No element content is read; the parser moves past the matching end tag so the caller
		// continues at the next sibling.
		ctx.parsePastCurrentEndTag(null, "create-data-object");
		return inst;
	}

	
	/**
	 * The output is always a self-closed element, because closeStartEmpty ends the start tag with
	 * no content; namespace pushes and pops stay paired.
	 */
	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
		mctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject inst;
		inst = (com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject)obj;
		MarshallingContext ictx = (MarshallingContext)mctx;
		// start tag
		ictx.startTagAttributes(0, "create-data-object");
		
		// marshal attribute fields
		com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject.JiBX_module_marshalAttr_1_0(inst, ictx);
		
		// complete tag
		ictx.closeStartEmpty();
		mctx.popNamespaces();
	}

}
