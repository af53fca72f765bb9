/*
 * Handles InvokeTaskReactionImpl as the invoke-task XML element for the JiBX runtime, acting as
 * both unmarshaller and marshaller. The unmarshal path creates the object if needed, then
 * alternates between parser movement here and attribute and body reading in the class's helpers.
 * The marshal path mirrors this order for writing, inside a namespace set that is pushed first and
 * popped last.
 */
package com.raldaro.wcf.core.module.flow.impl;

public class JiBX_stateInvokeTaskReactionImpl_access implements
		org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller {

	public final boolean isExtension(String mapped) {
		// Exact match on the concrete class or the ReactionImpl base name; a null argument throws
		// NullPointerException.
		return mapped
				.equals("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl")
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
		// Looks for the local name invoke-task with a null namespace argument.
		return ictx.isAt(null, "invoke-task");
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
			obj = InvokeTaskReactionImpl.JiBX_module_newinstance_2_0(null,
					(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		}
		InvokeTaskReactionImpl ibval = (InvokeTaskReactionImpl) obj;
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parseToStartTag(null, "invoke-task");
		// Attributes are read before parsePastStartTag advances into the element body.
		ibval = InvokeTaskReactionImpl.JiBX_module_unmarshalAttr_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastStartTag(null, "invoke-task");

		ibval = InvokeTaskReactionImpl.JiBX_module_unmarshal_2_0(ibval,
				(org.jibx.runtime.impl.UnmarshallingContext) ictx);
		((org.jibx.runtime.impl.UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "invoke-task");
		// Returns the object produced by the helpers, which callers should keep instead of their
		// own argument.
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
	    InvokeTaskReactionImpl ibval = (InvokeTaskReactionImpl) obj;
	((org.jibx.runtime.impl.MarshallingContext)ictx).startTagAttributes(0, "invoke-task");
		// Attribute output must come before closeStartContent, after which only body content can
		// be written.
		InvokeTaskReactionImpl.JiBX_module_marshalAttr_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
		((org.jibx.runtime.impl.MarshallingContext)ictx).closeStartContent();
		InvokeTaskReactionImpl.JiBX_module_marshal_2_0(ibval, (org.jibx.runtime.impl.MarshallingContext)ictx);
((org.jibx.runtime.impl.MarshallingContext)ictx).endTag(0, "invoke-task");
ictx.popNamespaces();
	}

}
