/*
 * Reads and writes a ContextRuntimeValueImpl as a "context-rv" element that has both attributes
 * and child content. unmarshal creates or reuses the instance, reads the attributes while on the
 * start tag, steps inside to read the content, and then consumes the end tag; marshal follows the
 * same order on output. The base dispatcher calls isPresent to choose this mapping when the
 * current element is "context-rv".
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportContextRuntimeValueImpl_access implements IUnmarshaller,IMarshaller
{
		
	
	public final boolean isExtension(String mapped) {
		// Listing BaseRuntimeValue here is what lets baseMarshal accept this marshaller for
		// context values.
		return mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl") ||
		
			mapped.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
	}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		
		return ctx.isAt(null, "context-rv");
	}

	
	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		 
		com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl inst;
		if (obj == null) {
			// A null target means a fresh instance from the static factory; otherwise the given
			// object is filled in place.
			inst = (com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl)ContextRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ictx);
		} else {
			inst=(com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl)obj;
		}
		UnmarshallingContext ctx = (UnmarshallingContext)ictx;
		// Attributes must be read before parsePastStartTag moves off the start tag, so these steps
		// cannot be swapped.
		ctx.parseToStartTag(null, "context-rv");
		// handle attribute fields
		
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst,ctx);
		// handle element content
		ctx.parsePastStartTag(null, "context-rv");
		
		// Reads the child content between the tags; after this call the parser is expected to be
		// at the closing "context-rv" tag for the next step.
		inst = com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst,ctx);
		
		ctx.parsePastCurrentEndTag(null, "context-rv");
		return inst;
	}

	
	/**
	 * closeStartContent, unlike closeStartEmpty, leaves the element open so content can be written
	 * before endTag closes it.
	 */
	public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
		mctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
		com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl inst;
		inst = (com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl)obj;
		MarshallingContext ictx = (MarshallingContext)mctx;
		// start tag
		ictx.startTagAttributes(0, "context-rv");
		
		// marshal attribute fields
		com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ictx);
		
		// complete start tag if necessary
		ictx.closeStartContent();
		// marshal element content
		com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ictx);
		
		// end tag
		ictx.endTag(0, "context-rv");
		mctx.popNamespaces();
	}

}
