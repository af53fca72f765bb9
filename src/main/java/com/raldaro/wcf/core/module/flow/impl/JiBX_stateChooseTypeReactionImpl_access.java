/*
 * Handles the choose-type XML element for ChooseTypeReactionImpl as a JiBX unmarshaller and
 * marshaller. The runtime can call isPresent to test the current parse position before calling
 * unmarshal. unmarshal walks the start tag, attributes, body and end tag through the class's own
 * helper methods. marshal writes the element in the same order within a pushed namespace scope.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateChooseTypeReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	/**
	 * Both the concrete class name and ReactionImpl match, so a lookup by the base type also
	 * resolves to this mapping; a null name throws NullPointerException.
	 */
	public final boolean isExtension(String mapped) {
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl")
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
		// Matches on the local name choose-type with a null namespace argument.
		return ictx.isAt(null, "choose-type");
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
			obj = ChooseTypeReactionImpl.JiBX_module_newinstance_3_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		ChooseTypeReactionImpl ibval = (ChooseTypeReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parseToStartTag(null, "choose-type");
		// Attributes are read here, before parsePastStartTag moves the parser into the element
		// body.
		ibval = ChooseTypeReactionImpl.JiBX_module_unmarshalAttr_3_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "choose-type");

		ibval = ChooseTypeReactionImpl.JiBX_module_unmarshal_3_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "choose-type");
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
    ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
	    // The cast throws ClassCastException if the runtime passes in any other type.
	    ChooseTypeReactionImpl ibval = (ChooseTypeReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "choose-type");
		ChooseTypeReactionImpl.JiBX_module_marshalAttr_3_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		ChooseTypeReactionImpl.JiBX_module_marshal_3_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "choose-type");
ictx.popNamespaces();
	}

}
