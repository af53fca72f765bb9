/*
 * Maps a NOPReactionImpl to and from a "nop" XML element for the JiBX runtime. The element has no
 * attributes here, so unmarshal goes straight past the start tag to the content helper, and
 * marshal closes the start tag at once.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleNOPReactionImpl_access implements IUnmarshaller,
		IMarshaller {

	/**
	 * Constructor.
	 */
	public JiBX_moduleNOPReactionImpl_access() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// Checks for a "nop" start tag in no namespace.
		return ((IUnmarshallingContext) ictx).isAt(null, "nop");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 *      org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {

		// A null target is replaced by a fresh instance from the class factory.
		if (obj == null) {
			obj = NOPReactionImpl
					.JiBX_module_newinstance_2_0(null,
							(UnmarshallingContext) ictx);
		}
		NOPReactionImpl inst = (NOPReactionImpl) obj;
		((UnmarshallingContext) ictx).parsePastStartTag(null, "nop");
		// Runs after parsePastStartTag has moved inside the element; the helper reads any content
		// and returns the instance to keep.
		inst = NOPReactionImpl.JiBX_module_unmarshal_2_0(
				inst, (UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "nop");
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

		// Namespaces pushed here are popped after endTag, scoping them to this element.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		NOPReactionImpl inst = (NOPReactionImpl) obj;
		((MarshallingContext) ictx).startTag(0, "nop");
		NOPReactionImpl.JiBX_module_marshal_2_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).endTag(0, "nop");
		ictx.popNamespaces();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshallable#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String type) {
		// Accepts the concrete class name or ReactionImpl; other names return false.
		if (!type
				.equals("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl")) {
			if (!type
					.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
				return false;
			}
		}
		return true;
	}
}
