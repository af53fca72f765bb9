/*
 * Reads and writes the nop XML element for NOPReactionImpl through the JiBX runtime. Unlike the
 * other reaction mappings, it handles no attributes. unmarshal moves straight past the start tag
 * into the body, and marshal writes a plain start tag with no separate attribute step, so the two
 * directions stay symmetric.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateNOPReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	public final boolean isExtension(String mapped) {
		// Accepts NOPReactionImpl or the ReactionImpl base name, compared exactly.
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl")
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
		return ictx.isAt(null, "nop");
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
			// A new instance is built only when the caller passes null.
			obj = NOPReactionImpl.JiBX_module_newinstance_2_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		// With no attributes to read there is no parseToStartTag step; parsePastStartTag moves the
		// parser into the body directly.
		NOPReactionImpl ibval = (NOPReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "nop");

		ibval = NOPReactionImpl.JiBX_module_unmarshal_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "nop");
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
	    NOPReactionImpl ibval = (NOPReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTag(0, "nop");
		NOPReactionImpl.JiBX_module_marshal_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "nop");
ictx.popNamespaces();
	}

}
