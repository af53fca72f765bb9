/*
 * Converts PreviousReactionImpl objects to and from a "previous" XML element for the JiBX runtime.
 * On reading, the parser is advanced to the start tag, attributes and then child content are
 * filled into the object by static helpers on PreviousReactionImpl, and the end tag is consumed.
 * On writing, the start tag is opened, attributes are written, the start tag is closed, content
 * follows and the element is ended, all within a namespace scope pushed at entry and popped at
 * exit.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_modulePreviousReactionImpl_access implements IUnmarshaller, IMarshaller {

	public JiBX_modulePreviousReactionImpl_access() {
	}

	/**
	 * Besides its own class name, reports ReactionImpl as an extended mapping, which is the check
	 * baseMarshal in the ReactionImpl mapping performs before delegating here.
	 */
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl") ||
			mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		return ((IUnmarshallingContext)ictx).isAt(null, "previous");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		PreviousReactionImpl inst;
		if(obj == null) {
			// With no object supplied, a new instance is built through PreviousReactionImpl's
			// factory helper; a supplied object is cast and reused, so it must be a
			// PreviousReactionImpl.
			inst = (PreviousReactionImpl)PreviousReactionImpl.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ictx);
		} else {
			inst = (PreviousReactionImpl)obj;
		}
		((UnmarshallingContext)ictx).parseToStartTag(null, "previous");
		inst = PreviousReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastStartTag(null, "previous");
		inst = PreviousReactionImpl.JiBX_module_unmarshal_2_0(inst, (UnmarshallingContext)ictx);
		((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "previous");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		PreviousReactionImpl inst = (PreviousReactionImpl)obj;
		((MarshallingContext)ctx).startTagAttributes(0, "previous");
		// Attributes have to be written before closeStartContent ends the start tag; after that
		// only child content can follow.
		PreviousReactionImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		PreviousReactionImpl.JiBX_module_marshal_2_0(inst, (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "previous");
		ctx.popNamespaces();
	}
}
