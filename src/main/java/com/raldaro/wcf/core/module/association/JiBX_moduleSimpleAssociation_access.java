/*
 * Maps a SimpleAssociation to and from a plain "association" element for the JiBX runtime. Unlike
 * the other association handlers, it uses SimpleAssociation's own _7_0 helpers for creation,
 * attributes and content instead of BaseAssociation's _6_0 ones. Those helpers return
 * SimpleAssociation directly, so their results need no cast.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleSimpleAssociation_access implements IUnmarshaller,
		IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		// Matches the element named exactly "association".
		return ctx.isAt(null, "association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			obj = SimpleAssociation.JiBX_module_newinstance_7_0( null,
					(UnmarshallingContext) ictx);
		}
		SimpleAssociation se = (SimpleAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "association");
		// Attributes are read on the start tag; parsePastStartTag then moves the parser into the
		// content.
		se = SimpleAssociation.JiBX_module_unmarshalAttr_7_0( se, ctx);
		ctx.parsePastStartTag(null, "association");
		se = SimpleAssociation.JiBX_module_unmarshal_7_0( se, ctx);
		ctx.parsePastCurrentEndTag(null, "association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		SimpleAssociation se = (SimpleAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.startTagAttributes( 0, "association");
		SimpleAssociation.JiBX_module_marshalAttr_7_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		// Writes nested content between the closed start tag and endTag.
		SimpleAssociation.JiBX_module_marshal_7_0( se, ctx);
		ctx.endTag(0, "association");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// Mapping names accepted: SimpleAssociation, BaseAssociation and BaseEntity.
		return uri.equals("com.raldaro.wcf.core.module.association.SimpleAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
