/*
 * Reads and writes an ErrorRendererReference as an error-renderer element, using the JiBX runtime
 * with a null namespace argument. unmarshal creates the object when none is given and reads its
 * attributes, then moves past the start tag and straight on to the end tag with no content step.
 * marshal writes the element as empty inside the namespace set pushed for the report factory. The
 * abstract reference mapping picks this class third, after the data and null checks fail.
 */
package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportErrorRendererReference_access implements IUnmarshaller, IMarshaller {
	
	
	public JiBX_reportErrorRendererReference_access() {
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "error-renderer");
	}
	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		ErrorRendererReference inst;
		
		if (obj == null) {
			// A fresh instance is made only when the caller supplies none, which is the case when
			// the abstract mapping delegates here.
			inst = (ErrorRendererReference)ErrorRendererReference.JiBX_configTypes_newinstance_2_0(null, ctx);
		} else {
			inst = (ErrorRendererReference)obj;
		}
		
		ctx.parseToStartTag(null, "error-renderer");
		// Attributes must be read before parsePastStartTag leaves the start tag.
		inst = (ErrorRendererReference)ErrorRendererReference.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
		
		ctx.parsePastStartTag(null, "error-renderer");
		
		ctx.parsePastCurrentEndTag(null, "error-renderer");
		
		return inst;
	}
	
	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
		
		ErrorRendererReference inst = (ErrorRendererReference)obj;
		((MarshallingContext)ictx).startTagAttributes(0, "error-renderer");
		ErrorRendererReference.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
		
		((MarshallingContext)ictx).closeStartEmpty();
		ictx.popNamespaces();
	}
	
	public final boolean isExtension(final String mapping) {
		// Matching the abstract RendererReference name too is what lets the abstract mapping's
		// baseMarshal accept this marshaller.
		return mapping.equals("com.raldaro.wcf.core.module.renderer.ErrorRendererReference") ||
			mapping.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
	}
	
}
