/*
 * Converts between ChooseValueReactionImpl and the choose-value XML element for the JiBX runtime,
 * in both directions. On input, the class's own static helpers fill in attributes and then child
 * content, while this mapping drives the parser over the start and end tags around them. On
 * output, the same helpers write attributes and content between a start tag and an end tag, all
 * inside a pushed namespace set.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateChooseValueReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	public final boolean isExtension(String mapped) {
		// Matches the concrete class or the ReactionImpl base name exactly; any other string
		// returns false.
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl")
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
		return ictx.isAt(null, "choose-value");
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
			// When no instance is passed in, the class's factory helper builds one; otherwise the
			// caller's object is reused.
			obj = ChooseValueReactionImpl.JiBX_module_newinstance_3_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		ChooseValueReactionImpl ibval = (ChooseValueReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parseToStartTag(null, "choose-value");
		ibval = ChooseValueReactionImpl.JiBX_module_unmarshalAttr_3_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "choose-value");

		// Child content is read only after the start tag is passed; parsePastCurrentEndTag then
		// expects the matching choose-value end tag before the method returns.
		ibval = ChooseValueReactionImpl.JiBX_module_unmarshal_3_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "choose-value");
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
	    ChooseValueReactionImpl ibval = (ChooseValueReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "choose-value");
		ChooseValueReactionImpl.JiBX_module_marshalAttr_3_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		ChooseValueReactionImpl.JiBX_module_marshal_3_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "choose-value");
ictx.popNamespaces();
	}

}
