/*
 * Reads and writes an InvokeTaskReactionImpl as an "invoke-task" XML element for the JiBX runtime,
 * relying on static helpers of that class for the fields. Both directions process attributes at
 * the start tag before child content and the end tag.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleInvokeTaskReactionImpl_access implements
		IUnmarshaller, IMarshaller {

	/**
	 * Constructor.
	 */
	public JiBX_moduleInvokeTaskReactionImpl_access() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
	 */
	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// True only when an "invoke-task" element in no namespace is next.
		return ((IUnmarshallingContext) ictx).isAt(null, "invoke-task");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object,
	 *      org.jibx.runtime.IUnmarshallingContext)
	 */
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {

		// Creates the target through the class factory when none is supplied; a given object is
		// reused.
		if (obj == null) {
			obj = InvokeTaskReactionImpl
					.JiBX_module_newinstance_2_0(null,
							(UnmarshallingContext) ictx);
		}
		InvokeTaskReactionImpl inst = (InvokeTaskReactionImpl) obj;
		((UnmarshallingContext) ictx).parseToStartTag(null, "invoke-task");
		// Attributes are read while the start tag is current, so this call precedes
		// parsePastStartTag.
		inst = InvokeTaskReactionImpl
				.JiBX_module_unmarshalAttr_2_0(inst,
						(UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastStartTag(null, "invoke-task");
		// Reads child content; the returned instance replaces inst.
		inst = InvokeTaskReactionImpl
				.JiBX_module_unmarshal_2_0(inst, (UnmarshallingContext) ictx);
		((UnmarshallingContext) ictx).parsePastCurrentEndTag(null,
				"invoke-task");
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

		// The namespace scope opened here closes with popNamespaces after endTag.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		InvokeTaskReactionImpl inst = (InvokeTaskReactionImpl) obj;
		((MarshallingContext) ictx).startTagAttributes(0, "invoke-task");
		// Attributes must be written while the start tag is still open, before closeStartContent.
		InvokeTaskReactionImpl.JiBX_module_marshalAttr_2_0(
				inst, (MarshallingContext) ictx);
		((MarshallingContext) ictx).closeStartContent();
		InvokeTaskReactionImpl.JiBX_module_marshal_2_0(inst,
				(MarshallingContext) ictx);
		((MarshallingContext) ictx).endTag(0, "invoke-task");
		ictx.popNamespaces();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jibx.runtime.IMarshallable#isExtension(java.lang.String)
	 */
	public final boolean isExtension(String type) {
		// True for this class name or ReactionImpl, false for any other.
		if (!type
				.equals("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl")) {
			if (!type
					.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
				return false;
			}
		}
		return true;
	}
}
