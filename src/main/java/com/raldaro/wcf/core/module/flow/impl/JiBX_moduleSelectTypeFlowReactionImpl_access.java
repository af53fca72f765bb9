/*
 * Translates SelectTypeFlowReactionImpl objects to and from a "select-type-flow" XML element,
 * implementing both JiBX unmarshaller and marshaller. Unmarshalling positions on the start tag,
 * reads attributes through a static helper on SelectTypeFlowReactionImpl, steps inside, reads
 * child content through a second helper and consumes the end tag. Marshalling mirrors this
 * sequence, bracketed by pushing and popping the factory's namespace set. The ReactionImpl mapping
 * relies on isPresent and isExtension here to route this type when the concrete reaction class is
 * not known in advance.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleSelectTypeFlowReactionImpl_access implements IUnmarshaller, IMarshaller {

	public JiBX_moduleSelectTypeFlowReactionImpl_access() {
	}

	/**
	 * Returns true for this class name and for ReactionImpl, and false for anything else,
	 * including other reaction types.
	 */
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl") ||
			mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// Tests for a "select-type-flow" element with no namespace without consuming it, so a
		// false result leaves the parser where it was for the next candidate mapping.
		return ((IUnmarshallingContext)ictx).isAt(null, "select-type-flow");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		SelectTypeFlowReactionImpl inst;
		if(obj == null) {
			inst = (SelectTypeFlowReactionImpl)SelectTypeFlowReactionImpl.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ictx);
		} else {
			inst = (SelectTypeFlowReactionImpl)obj;
		}
		((UnmarshallingContext)ictx).parseToStartTag(null, "select-type-flow");
		inst = SelectTypeFlowReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastStartTag(null, "select-type-flow");
		inst = SelectTypeFlowReactionImpl.JiBX_module_unmarshal_2_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "select-type-flow");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		// The pushed namespace set stays active until popNamespaces below, so every tag written in
		// between uses it.
		ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		SelectTypeFlowReactionImpl inst = (SelectTypeFlowReactionImpl)obj;
		((MarshallingContext)ctx).startTagAttributes(0, "select-type-flow");
		// Attribute values must be written while the start tag is still open, before
		// closeStartContent ends it and child content begins.
		SelectTypeFlowReactionImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		SelectTypeFlowReactionImpl.JiBX_module_marshal_2_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "select-type-flow");
		ctx.popNamespaces();
	}
}
