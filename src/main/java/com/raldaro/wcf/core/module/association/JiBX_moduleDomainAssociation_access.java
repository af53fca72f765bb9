/*
 * Turns a DomainAssociation into a "domain-association" element and back using the JiBX runtime.
 * Unmarshalling either reuses the object passed in or creates one via BaseAssociation, then lets
 * BaseAssociation's helpers fill attributes and content. Marshalling writes the same pieces in the
 * same order, so the two directions stay symmetric.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleDomainAssociation_access implements IUnmarshaller,
		IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		// Lets the runtime decide whether the current element belongs to this class before it
		// calls unmarshal.
		return ctx.isAt(null, "domain-association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			obj = (DomainAssociation) BaseAssociation.JiBX_module_newinstance_6_0( null,
					(UnmarshallingContext) ictx);
		}
		DomainAssociation se = (DomainAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "domain-association");
		se = (DomainAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0( se, ctx);
		ctx.parsePastStartTag(null, "domain-association");
		se = (DomainAssociation) BaseAssociation.JiBX_module_unmarshal_6_0( se, ctx);
		// Consumes the closing tag, so when the method returns the parser is positioned after this
		// element.
		ctx.parsePastCurrentEndTag(null, "domain-association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		DomainAssociation se = (DomainAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.startTagAttributes( 0, "domain-association");
		BaseAssociation.JiBX_module_marshalAttr_6_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		// Content is written only after closeStartContent, inside the open element.
		BaseAssociation.JiBX_module_marshal_6_0( se, ctx);
		ctx.endTag(0, "domain-association");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// TagAssociation is not among the accepted names here.
		return uri.equals("com.raldaro.wcf.core.module.association.DomainAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
