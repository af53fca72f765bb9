/*
 * Reads and writes CreateViewReactionImpl as the create-view XML element through the JiBX runtime.
 * Unmarshalling and marshalling each follow the same four steps: start tag, attributes, body, end
 * tag. The class's own helpers handle the attribute and body steps in both directions, so changes
 * to the element's shape belong there rather than here.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateCreateViewReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	public final boolean isExtension(String mapped) {
		// The exact class name or the ReactionImpl base name makes this mapping eligible.
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl")
				|| mapped
						.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	/**
	 * Isset method for element object.
	 * 
	 * @param ictx
	 *            unmarshalling context
	 */
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ictx)
			throws org.jibx.runtime.JiBXException {
		return ictx.isAt(null, "create-view");
	}

	/**
	 * Unmarshal element object.
	 * 
	 * @param obj
	 *            object to populate, or <code>null</code> if creating
	 * @param ictx
	 *            unmarshalling context
	 */
	public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx)
			throws org.jibx.runtime.JiBXException {

		if (obj == null) {
			obj = CreateViewReactionImpl.JiBX_module_newinstance_2_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		CreateViewReactionImpl ibval = (CreateViewReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parseToStartTag(null, "create-view");
		// Attributes are read while the parser still sits on the start tag, before
		// parsePastStartTag moves into the body.
		ibval = CreateViewReactionImpl.JiBX_module_unmarshalAttr_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "create-view");

		ibval = CreateViewReactionImpl.JiBX_module_unmarshal_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "create-view");
		// The returned object comes from the helpers and may be used in place of the argument.
		return ibval;
	}

	/**
	 * Marshal element to output.
	 * 
	 * @param obj
	 *            object to marshal
	 * @param ictx
	 *            marshalling context
	 */
	public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
			throws org.jibx.runtime.JiBXException {
    // The namespace set named by the factory class is pushed before any tag is written, so every
    // tag below uses it; popNamespaces restores the previous set.
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
	    CreateViewReactionImpl ibval = (CreateViewReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "create-view");
		CreateViewReactionImpl.JiBX_module_marshalAttr_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		CreateViewReactionImpl.JiBX_module_marshal_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "create-view");
ictx.popNamespaces();
	}

}
