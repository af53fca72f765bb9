/*
 * Reads and writes a DwellReactionImpl as a "dwell" XML element for the JiBX runtime, passing
 * field handling to static helpers on that class. Each direction runs start tag, attributes, close
 * of the start tag, child content and end tag, in that order.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleDwellReactionImpl_access implements IUnmarshaller,
		IMarshaller {

	/**
	 * Constructor.
	 */
	public JiBX_moduleDwellReactionImpl_access() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// Checks for a "dwell" start tag in no namespace at the parser's current position.
		return ((IUnmarshallingContext) ictx).isAt(null, "dwell");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 *      org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {

		// A missing target object is created by the class factory; a given one is reused.
		if (obj == null) {
			obj = DwellReactionImpl
					.JiBX_module_newinstance_3_0(null,
							(UnmarshallingContext) ictx);
		}
		DwellReactionImpl inst = (DwellReactionImpl) obj;
		((UnmarshallingContext) ictx).parseToStartTag(null, "dwell");
		// Attribute reading must happen while the start tag is current, before parsePastStartTag
		// moves on.
		inst = DwellReactionImpl
				.JiBX_module_unmarshalAttr_3_0(inst,
						(UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastStartTag(null, "dwell");
		// The helper reads child content and returns the instance kept from here on.
		inst = DwellReactionImpl.JiBX_module_unmarshal_3_0(
				inst, (UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "dwell");
		return inst;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object,
	 *      org.jibx.runtime.IMarshallingContext)
	 */
	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {

		// The pushed namespace set is removed by popNamespaces after the end tag, limiting it to
		// this element.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		DwellReactionImpl inst = (DwellReactionImpl) obj;
		((MarshallingContext) ictx).startTagAttributes(0, "dwell");
		DwellReactionImpl.JiBX_module_marshalAttr_3_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).closeStartContent();
		DwellReactionImpl.JiBX_module_marshal_3_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).endTag(0, "dwell");
		ictx.popNamespaces();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshallable#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String type) {
		// True for this class name or ReactionImpl, false otherwise; a null name throws
		// NullPointerException.
		if (!type
				.equals("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl")) {
			if (!type
					.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
				return false;
			}
		}
		return true;
	}
}
