/*
 * Maps PopupReactionImpl to and from a "popup" XML element, implementing both JiBX reader and
 * writer interfaces. Unmarshalling locates the start tag, reads attributes, steps into the
 * element, reads child content and consumes the closing tag, creating a new instance only when
 * none is supplied. Marshalling writes the same parts in the same order inside a pushed namespace
 * scope. Field handling lives in static helpers on PopupReactionImpl, called between the tag
 * steps.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_modulePopupReactionImpl_access implements IUnmarshaller, IMarshaller {

	public JiBX_modulePopupReactionImpl_access() {
	}

	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl") ||
			mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// Matches only a "popup" element in no namespace at the current parse position; the
		// abstract ReactionImpl mapping calls this to decide whether this class should read the
		// element.
		return ((IUnmarshallingContext)ictx).isAt(null, "popup");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		PopupReactionImpl inst;
		if(obj == null) {
			inst = (PopupReactionImpl)PopupReactionImpl.JiBX_module_newinstance_3_0(null, (UnmarshallingContext)ictx);
		} else {
			inst = (PopupReactionImpl)obj;
		}
		((UnmarshallingContext)ictx).parseToStartTag(null, "popup");
		// Runs before parsePastStartTag because attribute values are only available while the
		// parser is positioned on the start tag.
		inst = PopupReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastStartTag(null, "popup");
		inst = PopupReactionImpl.JiBX_module_unmarshal_3_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "popup");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		// The namespace set pushed here stays in effect for the whole element and is removed by
		// popNamespaces at the end, so the two calls must stay paired.
		ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		PopupReactionImpl inst = (PopupReactionImpl)obj;
		((MarshallingContext)ctx).startTagAttributes(0, "popup");
		PopupReactionImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		PopupReactionImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "popup");
		ctx.popNamespaces();
	}
}
