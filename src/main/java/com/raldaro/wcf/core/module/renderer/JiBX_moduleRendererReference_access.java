/*
 * Reads and writes the abstract renderer reference mapping through the JiBX runtime by handing
 * each element to one of three concrete mappings: data, null or error renderer reference.
 * isPresent and unmarshal try those mappings in the same fixed order, so the first one that
 * matches wins. marshal does not open a start tag itself; it writes the shared attributes and then
 * closes the start tag for content. baseMarshal picks the marshaller registered under the object's
 * runtime class name and uses it only if that marshaller extends this abstract mapping.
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

public class JiBX_moduleRendererReference_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {
	
	
	public JiBX_moduleRendererReference_access() {
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// True when any of the three concrete mappings recognises the current element; the ||
		// chain stops at the first match.
		return ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference").isPresent(ctx) ||
			ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference").isPresent(ctx) ||
			ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference").isPresent(ctx);
	}
	
	public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
		
		RendererReference inst;
		
		// With no existing object, the element alone decides the type. Data is tried first, then
		// null, then error, and if none matches the element is rejected with its name in the
		// message.
		if (obj == null) {
			IUnmarshaller unm = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference");
			if (!unm.isPresent(ctx)) {
				unm = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference");
				if (!unm.isPresent(ctx)) {
					unm = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference");
					if (!unm.isPresent(ctx)) {
						throw new JiBXException(
							"Element " + ((UnmarshallingContext)ctx).currentNameString() +
							" has no mapping that extends com.raldaro.wcf.core.module.renderer.RendererReference");
					}
				}
			}
			// The chosen concrete unmarshaller creates and fills the object, so the shared
			// attribute step below is skipped on this path.
			return unm.unmarshal(null, ctx);
		} else {
			inst = (RendererReference)obj;
		}
		
		// A supplied object gets only the shared attributes read into it, and then the parser
		// advances one event.
		inst = (RendererReference)RendererReference.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ctx);
		
		((UnmarshallingContext)ctx).next();
		
		return inst;
	}
	
	public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
		// The pushed namespace set must be popped after writing, so the push and the pop stay
		// paired.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		RendererReference inst = (RendererReference)obj;
		RendererReference.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)ictx);
		
		((MarshallingContext)ictx).closeStartContent();
		ictx.popNamespaces();
	}
	
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
	}
	
	public final void baseMarshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		// For example, a DataRendererReference looks up the marshaller registered under its class
		// name. That marshaller's isExtension accepts the abstract name, so it writes the object;
		// any other marshaller leads to a JiBXException.
		String uri = obj.getClass().getName();
		IMarshaller mrsh = ctx.getMarshaller(uri);
		if (mrsh.isExtension("com.raldaro.wcf.core.module.renderer.RendererReference")) {
			mrsh.marshal(obj, ctx);
		} else {
			throw new JiBXException("Mapping for type " + uri +
				" must extend abstract mapping for type com.raldaro.wcf.core.module.renderer.RendererReference");
		}
	}
	
}
