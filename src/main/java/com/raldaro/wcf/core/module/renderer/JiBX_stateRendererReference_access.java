/*
 * Acts as the abstract JiBX mapping for RendererReference in the state binding, sending work to
 * the concrete data, null and error renderer-reference mappings. When there is no target object,
 * unmarshal tries those subtype unmarshallers in that order and hands the element to the first
 * whose isPresent is true. Otherwise it reads only the shared base attributes into the given
 * object. marshal writes those same attributes inside the state factory's namespaces. baseMarshal
 * picks the marshaller registered for the object's runtime class.
 */
package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateRendererReference_access
 implements IUnmarshaller, IMarshaller, IAbstractMarshaller
{
	
	//
	// Implementation of marshaller/unmarshaller interfaces
	//
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		return ictx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference").isPresent(ictx) ||
		 ictx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference").isPresent(ictx) ||
		 ictx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference").isPresent(ictx) ;
	}
	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		if (obj == null) {
			IUnmarshaller idelegate;
			// The assignments happen inside the short-circuit condition, so idelegate ends up as
			// the first subtype unmarshaller that matches. For a null-renderer element, for
			// example, the data check fails and the null check succeeds, so the error check never
			// runs.
			if ((idelegate = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference")).isPresent(ictx) ||
			 (idelegate = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference")).isPresent(ictx) ||
			 (idelegate = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference")).isPresent(ictx)) {
				obj = idelegate.unmarshal(null, ictx);
			} else {
				// Thrown when the current element is none of data-renderer, null-renderer or
				// error-renderer.
				throw new JiBXException("Element " + ctx.currentNameString() + " has no mapping that extends com.raldaro.wcf.core.module.renderer.RendererReference");
			}
		} else {
			// Only the base attributes are read into the existing object; next() then advances the
			// parser by one event.
			obj = RendererReference.JiBX_configTypes_unmarshalAttr_1_0((RendererReference)obj, ctx);
			ctx.next();
		}
		return obj;
	}
	
	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		MarshallingContext ctx = (MarshallingContext)ictx;
		ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
		RendererReference.JiBX_module_marshalAttr_1_0((RendererReference)obj, ctx);
		// Leaves the start tag open for content; this method opens no tag itself, so the caller
		// must already have started one.
		ctx.closeStartContent();
		ictx.popNamespaces();
	}
	
	public final boolean isExtension(String type) {
		return type.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
	}
	
	public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		IMarshaller idelegate;
		// Delegates only when the class's marshaller says it extends RendererReference, as the
		// state data, null and error marshallers do.
		if ((idelegate = ictx.getMarshaller(obj.getClass().getName())).isExtension("com.raldaro.wcf.core.module.renderer.RendererReference")) {
			idelegate.marshal(obj, ictx);
		} else {
			throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type com.raldaro.wcf.core.module.renderer.RendererReference");
		}
	}
	
}
