/*
 * Maps a ChooseTypeReactionImpl to and from a "choose-type" XML element for the JiBX runtime,
 * handing field work to static helpers on that class. Both directions keep the same order: start
 * tag, attributes, close of the start tag, child content, end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleChooseTypeReactionImpl_access implements IUnmarshaller,
		IMarshaller {

	/**
	 * Constructor.
	 */
	public JiBX_moduleChooseTypeReactionImpl_access() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// True only when the parser is at a "choose-type" element with no namespace, which tells
		// the caller this unmarshaller applies.
		return ((IUnmarshallingContext) ictx).isAt(null, "choose-type");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 *      org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {

		// With no target object, the class's own factory builds one; otherwise the given object
		// goes to the helpers, whose returned instance is used from then on.
		if (obj == null) {
			obj = ChooseTypeReactionImpl
					.JiBX_module_newinstance_3_0(null,
							(UnmarshallingContext) ictx);
		}
		ChooseTypeReactionImpl inst = (ChooseTypeReactionImpl) obj;
		((UnmarshallingContext) ictx).parseToStartTag(null, "choose-type");
		// Attributes can only be read while the parser sits on the start tag, so this call must
		// come before parsePastStartTag.
		inst = ChooseTypeReactionImpl
				.JiBX_module_unmarshalAttr_3_0(inst,
						(UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastStartTag(null, "choose-type");
		inst = ChooseTypeReactionImpl
				.JiBX_module_unmarshal_3_0(inst, (UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null,
				"choose-type");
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

		// The namespace set pushed here is popped after endTag, so it covers just this element and
		// its children.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		ChooseTypeReactionImpl inst = (ChooseTypeReactionImpl) obj;
		((MarshallingContext) ictx).startTagAttributes(0, "choose-type");
		ChooseTypeReactionImpl.JiBX_module_marshalAttr_3_0(
				inst, (MarshallingContext) ictx);
		((MarshallingContext) ictx).closeStartContent();
		ChooseTypeReactionImpl.JiBX_module_marshal_3_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).endTag(0, "choose-type");
		ictx.popNamespaces();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshallable#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String type) {
		// Accepts the concrete class name or the ReactionImpl base name and returns false for any
		// other; a null name throws NullPointerException.
		if (!type
				.equals("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl")) {
			if (!type
					.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
				return false;
			}
		}
		return true;
	}
}
