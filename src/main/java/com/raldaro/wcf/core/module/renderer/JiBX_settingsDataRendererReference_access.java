/*
 * Reads and writes a DataRendererReference as a data-renderer element, using the JiBX runtime with
 * a null namespace argument. unmarshal creates the object when none is given and reads its
 * attributes, then moves past the start tag and consumes the end tag with no content step. marshal
 * writes an empty element with those attributes inside the namespace set pushed for the settings
 * factory. The abstract reference mapping checks this element first when choosing a concrete type.
 */
package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsDataRendererReference_access implements IUnmarshaller, IMarshaller {
	
	
	public JiBX_settingsDataRendererReference_access() {
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "data-renderer");
	}
	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		DataRendererReference inst;
		
		if (obj == null) {
			// A new instance is created only when the caller passes null, which is how the
			// abstract mapping delegates here.
			inst = (DataRendererReference)DataRendererReference.JiBX_configTypes_newinstance_2_0(null, ctx);
		} else {
			inst = (DataRendererReference)obj;
		}
		
		ctx.parseToStartTag(null, "data-renderer");
		// Attributes must be read while positioned on the start tag, before parsePastStartTag.
		inst = (DataRendererReference)DataRendererReference.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
		
		ctx.parsePastStartTag(null, "data-renderer");
		
		ctx.parsePastCurrentEndTag(null, "data-renderer");
		
		return inst;
	}
	
	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
		
		DataRendererReference inst = (DataRendererReference)obj;
		((MarshallingContext)ictx).startTagAttributes(0, "data-renderer");
		DataRendererReference.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
		
		((MarshallingContext)ictx).closeStartEmpty();
		ictx.popNamespaces();
	}
	
	public final boolean isExtension(final String mapping) {
		// Also accepting the abstract RendererReference name is what lets the abstract mapping's
		// baseMarshal use this marshaller.
		return mapping.equals("com.raldaro.wcf.core.module.renderer.DataRendererReference") ||
			mapping.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
	}
	
}
