/*
 * Maps an ActionAssociation to and from an "action-association" element via the JiBX runtime,
 * handing attributes and child content to static helpers on BaseAssociation. Both directions keep
 * one order: start tag, attributes, end of start tag, content, end tag. isPresent lets the runtime
 * check for the element before unmarshal runs.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleActionAssociation_access implements IUnmarshaller, IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		return ctx.isAt(null, "action-association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			// With no target supplied, the shared BaseAssociation factory helper builds one; its
			// result must be an ActionAssociation for the casts below.
			obj = (ActionAssociation) BaseAssociation.JiBX_module_newinstance_6_0( null,
					(UnmarshallingContext) ictx);
		}
		ActionAssociation se = (ActionAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "action-association");
		// Attributes are read while the parser is still on the start tag, so this must come before
		// parsePastStartTag.
		se = (ActionAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0( se, ctx);
		ctx.parsePastStartTag(null, "action-association");
		se = (ActionAssociation) BaseAssociation.JiBX_module_unmarshal_6_0( se, ctx);
		ctx.parsePastCurrentEndTag(null, "action-association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		ActionAssociation se = (ActionAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.startTagAttributes( 0, "action-association");
		// Attributes must be written before closeStartContent ends the start tag.
		BaseAssociation.JiBX_module_marshalAttr_6_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		BaseAssociation.JiBX_module_marshal_6_0( se, ctx);
		ctx.endTag(0, "action-association");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// Also accepts the TagAssociation, BaseAssociation and BaseEntity names; a null uri throws
		// NullPointerException.
		return uri.equals("com.raldaro.wcf.core.module.association.ActionAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.TagAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
