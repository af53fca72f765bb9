/*
 * Converts a CreateViewReactionImpl to and from a "create-view" XML element for the JiBX runtime,
 * with field work done by static helpers on that class. Unmarshal and marshal follow the same
 * order, handling attributes at the start tag and child content inside it.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleCreateViewReactionImpl_access implements
		IUnmarshaller, IMarshaller {

	/**
	 * Constructor.
	 */
	public JiBX_moduleCreateViewReactionImpl_access() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// True only if the next element is "create-view" with no namespace.
		return ((IUnmarshallingContext) ictx).isAt(null, "create-view");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 *      org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {

		// Builds a fresh instance through the class factory when the caller passes no target
		// object.
		if (obj == null) {
			obj = CreateViewReactionImpl
					.JiBX_module_newinstance_2_0(null,
							(UnmarshallingContext) ictx);
		}
		CreateViewReactionImpl inst = (CreateViewReactionImpl) obj;
		((UnmarshallingContext) ictx).parseToStartTag(null, "create-view");
		// Reads attributes before parsePastStartTag, since moving past the start tag leaves them
		// behind.
		inst = CreateViewReactionImpl
				.JiBX_module_unmarshalAttr_2_0(inst,
						(UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastStartTag(null, "create-view");
		// Reads child content; the helper's return value replaces inst, so the returned object may
		// differ from the one passed in.
		inst = CreateViewReactionImpl
				.JiBX_module_unmarshal_2_0(inst, (UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null,
				"create-view");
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

		// Namespaces pushed here stay in force until popNamespaces after the end tag.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		CreateViewReactionImpl inst = (CreateViewReactionImpl) obj;
		((MarshallingContext) ictx).startTagAttributes(0, "create-view");
		// Attributes go out between startTagAttributes and closeStartContent; that is the only
		// window in which the start tag is still open.
		CreateViewReactionImpl.JiBX_module_marshalAttr_2_0(
				inst, (MarshallingContext) ictx);
		((MarshallingContext) ictx).closeStartContent();
		CreateViewReactionImpl.JiBX_module_marshal_2_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).endTag(0, "create-view");
		ictx.popNamespaces();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshallable#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String type) {
		// Accepts the concrete class name or ReactionImpl; any other name gives false.
		if (!type
				.equals("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl")) {
			if (!type
					.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
				return false;
			}
		}
		return true;
	}
}
