/*
 * Maps ExternalUrlReactionImpl to the external-url XML element for the JiBX runtime in both
 * directions. Reading positions the parser on the start tag, lets the class read attributes, steps
 * into the body for the class to read, and then consumes the end tag. Writing opens the tag for
 * attributes, lets the class write them, closes the start tag, writes the body and ends the tag,
 * all within a pushed namespace scope.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateExternalUrlReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	public final boolean isExtension(String mapped) {
		// Both ExternalUrlReactionImpl and the ReactionImpl base name are accepted, so a request
		// for the base type can be served here.
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl")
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
		return ictx.isAt(null, "external-url");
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
			// Creation happens only when the caller passes null; the helper receives the
			// unmarshalling context.
			obj = ExternalUrlReactionImpl.JiBX_module_newinstance_2_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		ExternalUrlReactionImpl ibval = (ExternalUrlReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parseToStartTag(null, "external-url");
		ibval = ExternalUrlReactionImpl.JiBX_module_unmarshalAttr_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "external-url");

		// The body helper runs after parsePastStartTag and before the end tag is consumed;
		// reordering these calls would leave the parser at the wrong position.
		ibval = ExternalUrlReactionImpl.JiBX_module_unmarshal_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "external-url");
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
	    // A non-matching object throws ClassCastException at this cast.
	    ExternalUrlReactionImpl ibval = (ExternalUrlReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "external-url");
		ExternalUrlReactionImpl.JiBX_module_marshalAttr_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		ExternalUrlReactionImpl.JiBX_module_marshal_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "external-url");
ictx.popNamespaces();
	}

}
