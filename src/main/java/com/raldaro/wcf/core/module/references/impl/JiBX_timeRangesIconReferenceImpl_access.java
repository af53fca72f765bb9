/*
 * Maps an icon reference to and from an empty "icon-ref" XML element for the time-ranges binding,
 * acting as JiBX unmarshaller and marshaller. On input it takes the supplied object or one from
 * IconReferenceImpl's instance helper, reads attributes at the start tag, then moves past the
 * start and end tags in turn. On output it writes the attributes on a self-closing tag within a
 * pushed namespace context.
 */
package com.raldaro.wcf.core.module.references.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_timeRangesIconReferenceImpl_access implements IUnmarshaller,
		IMarshaller {
	public final boolean isPresent(IUnmarshallingContext ictx)
			throws JiBXException {
		return ictx.isAt(null, "icon-ref");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		// A null target means no existing object is being filled, so one is obtained first.
		if (obj == null)
			obj = IconReferenceImpl.JiBX_configTypes_newinstance_1_0(null, ctx);
		IconReferenceImpl reference = (IconReferenceImpl) obj;
		ctx.parseToStartTag(null, "icon-ref");
		reference = IconReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(reference, ctx);
		ctx.parsePastStartTag(null, "icon-ref");
		// Leaves the parser positioned after this element for the caller.
		ctx.parsePastCurrentEndTag(null, "icon-ref");
		return reference;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
		ctx.startTagAttributes(0, "icon-ref");
		IconReferenceImpl.JiBX_module_marshalAttr_1_0((IconReferenceImpl) obj, ctx);
		ctx.closeStartEmpty();
		ctx.popNamespaces();
	}

	public final boolean isExtension(final String uri) {
		// Returns true only for exactly this class name; any other string gives false.
		return uri.equals("com.raldaro.wcf.core.module.references.impl.IconReferenceImpl") ? true
				: false;
	}

}
