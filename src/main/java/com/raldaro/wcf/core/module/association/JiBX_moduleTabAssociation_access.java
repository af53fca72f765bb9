/*
 * Serializes a TabAssociation to a "tab-association" element and rebuilds it from one, using the
 * JiBX runtime and BaseAssociation's shared helpers. Reading and writing mirror each other step
 * for step. Both pass the same context object into the helpers, so the parser or writer position
 * carries across the calls.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleTabAssociation_access implements IUnmarshaller,
		IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		return ctx.isAt(null, "tab-association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			// Only runs when the caller supplies no object to populate.
			obj = (TabAssociation) BaseAssociation.JiBX_module_newinstance_6_0( null,
					(UnmarshallingContext) ictx);
		}
		TabAssociation se = (TabAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "tab-association");
		se = (TabAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0( se, ctx);
		ctx.parsePastStartTag(null, "tab-association");
		// Nested content is read into the same object the attribute pass returned.
		se = (TabAssociation) BaseAssociation.JiBX_module_unmarshal_6_0( se, ctx);
		ctx.parsePastCurrentEndTag(null, "tab-association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		TabAssociation se = (TabAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.startTagAttributes( 0, "tab-association");
		BaseAssociation.JiBX_module_marshalAttr_6_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		BaseAssociation.JiBX_module_marshal_6_0( se, ctx);
		ctx.endTag(0, "tab-association");
		// Restores the namespace state pushed at the top of marshal.
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// Besides its own name and the base names, TagAssociation also matches; a null uri throws
		// NullPointerException.
		return uri.equals("com.raldaro.wcf.core.module.association.TabAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.TagAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
