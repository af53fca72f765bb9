/*
 * Reads and writes NextPageReactionImpl objects as a "next-page" XML element through the JiBX
 * runtime, serving as both the unmarshaller and the marshaller for that type. Reading moves the
 * parser to the start tag, fills attributes, steps inside, fills child content and then consumes
 * the end tag. Writing follows the same order: open tag, attributes, close start content, child
 * content, end tag. Static helpers on NextPageReactionImpl do the per-field work, so this class
 * only handles element boundaries and namespace scope.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleNextPageReactionImpl_access implements IUnmarshaller, IMarshaller {

	public JiBX_moduleNextPageReactionImpl_access() {
	}

	/**
	 * Returns true for its own class name and for ReactionImpl, so the abstract ReactionImpl
	 * mapping's baseMarshal accepts this marshaller; any other name gives false.
	 */
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl") ||
			mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		return ((IUnmarshallingContext)ictx).isAt(null, "next-page");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		NextPageReactionImpl inst;
		// A null target means a new instance comes from the class's static factory helper;
		// otherwise the caller's object is filled in place and returned.
		if(obj == null) {
			inst = (NextPageReactionImpl)NextPageReactionImpl.JiBX_module_newinstance_3_0(null, (UnmarshallingContext)ictx);
		} else {
			inst = (NextPageReactionImpl)obj;
		}
		((UnmarshallingContext)ictx).parseToStartTag(null, "next-page");
		// Attributes must be read while the parser still sits on the start tag, which is why this
		// call comes before parsePastStartTag.
		inst = NextPageReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastStartTag(null, "next-page");
		inst = NextPageReactionImpl.JiBX_module_unmarshal_3_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "next-page");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		NextPageReactionImpl inst = (NextPageReactionImpl)obj;
		((MarshallingContext)ctx).startTagAttributes(0, "next-page");
		NextPageReactionImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		NextPageReactionImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "next-page");
		ctx.popNamespaces();
	}
}
