/*
 * Maps a FlowImpl to and from a "flow" XML element for the JiBX runtime. Unlike the reaction
 * mappings, no attributes are read or written: unmarshal steps straight past the start tag into
 * child content, and marshal writes a start tag that is closed at once.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleFlowImpl_access implements IUnmarshaller, IMarshaller {

	/**
	 * Constructor.
	 */
	public JiBX_moduleFlowImpl_access() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// Detects a "flow" start tag in no namespace at the current position.
		return ((IUnmarshallingContext) ictx).isAt(null, "flow");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 *      org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {

		// When no target is given, the class factory supplies a new FlowImpl.
		if (obj == null) {
			obj = FlowImpl.JiBX_module_newinstance_2_0(null,
					(UnmarshallingContext) ictx);
		}
		FlowImpl inst = (FlowImpl) obj;
		((UnmarshallingContext) ictx).parsePastStartTag(null, "flow");
		// parsePastStartTag, just above, moves inside the element; the helper then reads its
		// children and returns the instance to use.
		inst = FlowImpl.JiBX_module_unmarshal_2_0(inst,
				(UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "flow");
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

		// The pushed namespace set lasts until popNamespaces after the end tag.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		FlowImpl inst = (FlowImpl) obj;
		((MarshallingContext) ictx).startTag(0, "flow");
		FlowImpl.JiBX_module_marshal_2_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).endTag(0, "flow");
		ictx.popNamespaces();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshallable#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String type) {
		// Only the exact FlowImpl class name matches; unlike the reaction mappings, no base class
		// name is accepted.
		if (!type.equals("com.raldaro.wcf.core.module.flow.impl.FlowImpl")) {
			return false;
		}
		return true;
	}
}
