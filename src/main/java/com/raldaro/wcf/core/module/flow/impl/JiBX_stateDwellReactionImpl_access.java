/*
 * Binds DwellReactionImpl to the dwell XML element for the JiBX runtime, serving as both
 * unmarshaller and marshaller. isPresent tests for the element name and unmarshal reads it. Both
 * unmarshal and marshal delegate attributes and body to the class's static helpers, while this
 * mapping moves the parser or writer over the enclosing tags.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateDwellReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	public final boolean isExtension(String mapped) {
		// True for DwellReactionImpl or the ReactionImpl base name, compared as exact strings.
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl")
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
		// Tests for the local name dwell with a null namespace argument.
		return ictx.isAt(null, "dwell");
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
			obj = DwellReactionImpl.JiBX_module_newinstance_3_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		// A non-null argument is populated in place; a null one was replaced by a new instance
		// just above.
		DwellReactionImpl ibval = (DwellReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parseToStartTag(null, "dwell");
		ibval = DwellReactionImpl.JiBX_module_unmarshalAttr_3_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "dwell");

		ibval = DwellReactionImpl.JiBX_module_unmarshal_3_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "dwell");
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
	    DwellReactionImpl ibval = (DwellReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "dwell");
		// Attributes must be written between startTagAttributes and closeStartContent; the body is
		// written only after the start tag is closed.
		DwellReactionImpl.JiBX_module_marshalAttr_3_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		DwellReactionImpl.JiBX_module_marshal_3_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "dwell");
ictx.popNamespaces();
	}

}
