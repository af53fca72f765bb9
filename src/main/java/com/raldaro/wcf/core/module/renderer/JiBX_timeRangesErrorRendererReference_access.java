/*
 * Reads and writes an ErrorRendererReference as an empty error-renderer element with no namespace,
 * in the time ranges binding. isPresent reports whether the parser is at that element. unmarshal
 * creates an object when given null, copies the start tag's attributes into it, then consumes the
 * start and end tags. marshal writes a self-closed element with attributes only, inside the time
 * ranges factory's namespaces. The element name is shared with the state binding's error mapping.
 */
package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_timeRangesErrorRendererReference_access
 implements IUnmarshaller, IMarshaller
{
	
	//
	// Implementation of marshaller/unmarshaller interfaces
	//
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		return ictx.isAt(null, "error-renderer");
	}
	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		if (obj == null) {
			obj = ErrorRendererReference.JiBX_configTypes_newinstance_2_0(null, ctx);
		}
		obj = (ErrorRendererReference)obj;
		// The attributes must be read after reaching the start tag and before parsePastStartTag;
		// once past the tag they can no longer be read.
		ctx.parseToStartTag(null, "error-renderer");
		obj = ErrorRendererReference.JiBX_configTypes_unmarshalAttr_2_0((ErrorRendererReference)obj, ctx);
		ctx.parsePastStartTag(null, "error-renderer");
		ctx.parsePastCurrentEndTag(null, "error-renderer");
		return obj;
	}
	
	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		MarshallingContext ctx = (MarshallingContext)ictx;
		ictx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
		obj = (ErrorRendererReference)obj;
		ctx.startTagAttributes(0, "error-renderer");
		ErrorRendererReference.JiBX_module_marshalAttr_2_0((ErrorRendererReference)obj, ctx);
		ctx.closeStartEmpty();
		ictx.popNamespaces();
	}
	
	public final boolean isExtension(String type) {
		// Also matching RendererReference lets an abstract RendererReference mapping's baseMarshal
		// delegate error references here.
		return type.equals("com.raldaro.wcf.core.module.renderer.ErrorRendererReference") ||
		 type.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
	}
	
}
