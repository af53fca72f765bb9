/*
 * Binds CustomizableAssociation objects to the "custom-association" element, whose name differs
 * from the class name, through the JiBX runtime. Attribute and content handling lives in
 * BaseAssociation's static helpers; this class frames those calls with tag parsing or writing and
 * casts the results back to CustomizableAssociation.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleCustomizableAssociation_access implements
		IUnmarshaller, IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		return ctx.isAt(null, "custom-association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			obj = (CustomizableAssociation) BaseAssociation.JiBX_module_newinstance_6_0( null,
					(UnmarshallingContext) ictx);
		}
		CustomizableAssociation se = (CustomizableAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "custom-association");
		// The helper returns the object to keep using, so se is reassigned from its result each
		// time.
		se = (CustomizableAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0( se, ctx);
		ctx.parsePastStartTag(null, "custom-association");
		se = (CustomizableAssociation) BaseAssociation.JiBX_module_unmarshal_6_0( se, ctx);
		ctx.parsePastCurrentEndTag(null, "custom-association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		CustomizableAssociation se = (CustomizableAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		// The start tag is opened at namespace index 0 and later closed by endTag with the same
		// index and name, which must match.
		ctx.startTagAttributes( 0, "custom-association");
		BaseAssociation.JiBX_module_marshalAttr_6_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		BaseAssociation.JiBX_module_marshal_6_0( se, ctx);
		ctx.endTag(0, "custom-association");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// Answers true for the CustomizableAssociation, BaseAssociation or BaseEntity mapping
		// names.
		return uri.equals("com.raldaro.wcf.core.module.association.CustomizableAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
