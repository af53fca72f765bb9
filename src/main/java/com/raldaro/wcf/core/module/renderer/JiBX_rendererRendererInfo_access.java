/*
 * Unmarshals a RendererInfo from a renderer element in the urn:quest-com:wcf-renderer-2-0
 * namespace. It reads the attributes on the start tag, then the child content, and consumes the
 * end tag last, so the parser stops just past the element.
 */
package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_rendererRendererInfo_access implements IUnmarshaller {
	
	
	public JiBX_rendererRendererInfo_access() {
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt("urn:quest-com:wcf-renderer-2-0", "renderer");
	}
	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		RendererInfo inst;
		
		if (obj == null) {
			// A new instance is created only when the caller passes none; otherwise the given
			// object is filled in place.
			inst = (RendererInfo)RendererInfo.JiBX_renderer_newinstance_1_0(null, ctx);
		} else {
			inst = (RendererInfo)obj;
		}
		
		ctx.parseToStartTag("urn:quest-com:wcf-renderer-2-0", "renderer");
		// Attributes must be read before parsePastStartTag moves off the start tag.
		inst = (RendererInfo)RendererInfo.JiBX_renderer_unmarshalAttr_1_0(inst, ctx);
		
		ctx.parsePastStartTag("urn:quest-com:wcf-renderer-2-0", "renderer");
		
		inst = (RendererInfo)RendererInfo.JiBX_renderer_unmarshal_1_0(inst, ctx);
		
		ctx.parsePastCurrentEndTag("urn:quest-com:wcf-renderer-2-0", "renderer");
		
		return inst;
	}
}
