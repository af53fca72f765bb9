/*
 * Handles JiBX reading and writing of SelectTaggedViewReactionImpl as a "select-tagged-view"
 * element. Reading creates or reuses an instance, moves to the start tag, has static helpers on
 * SelectTaggedViewReactionImpl fill attributes and then child content, and finishes past the end
 * tag. Writing opens the tag, writes attributes, closes the start tag, writes content and ends the
 * element, all inside a namespace scope pushed on entry and popped on exit. The abstract
 * ReactionImpl mapping reaches this class through isPresent when reading and through isExtension
 * when writing.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleSelectTaggedViewReactionImpl_access implements IUnmarshaller, IMarshaller {

	public JiBX_moduleSelectTaggedViewReactionImpl_access() {
	}

	/**
	 * A true result for ReactionImpl is what lets the abstract ReactionImpl mapping's baseMarshal
	 * hand objects of this type to this marshaller.
	 */
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl") ||
			mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// Only a "select-tagged-view" element in no namespace matches; any other element makes the
		// ReactionImpl mapping try its next candidate.
		return ((IUnmarshallingContext)ictx).isAt(null, "select-tagged-view");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		SelectTaggedViewReactionImpl inst;
		if(obj == null) {
			// A null argument means a fresh instance from the factory helper; otherwise the
			// caller's object is cast, so it must be of this type.
			inst = (SelectTaggedViewReactionImpl)SelectTaggedViewReactionImpl.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ictx);
		} else {
			inst = (SelectTaggedViewReactionImpl)obj;
		}
		((UnmarshallingContext)ictx).parseToStartTag(null, "select-tagged-view");
		inst = SelectTaggedViewReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastStartTag(null, "select-tagged-view");
		// Child content is read only after the parser has stepped past the start tag; the
		// following call then consumes the closing tag so the caller resumes after this element.
		inst = SelectTaggedViewReactionImpl.JiBX_module_unmarshal_2_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "select-tagged-view");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		SelectTaggedViewReactionImpl inst = (SelectTaggedViewReactionImpl)obj;
		((MarshallingContext)ctx).startTagAttributes(0, "select-tagged-view");
		SelectTaggedViewReactionImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		SelectTaggedViewReactionImpl.JiBX_module_marshal_2_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "select-tagged-view");
		ctx.popNamespaces();
	}
}
