/*
 * Concrete unmarshaller for ContextRuntimeValueImpl, bound to the context-rv element. It reports
 * presence by element name and reads an instance through that class's static hooks.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesContextRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller
{

	
	
	public JiBX_configTypesContextRuntimeValueImpl_access() {}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// Matches on the element name alone, with no namespace.
		return ctx.isAt(null, "context-rv");
	}	
	
	public final Object unmarshal(Object oreturn, IUnmarshallingContext ctx)
		throws JiBXException
	{
    	ContextRuntimeValueImpl obj;
    	
		if (oreturn == null) {
			// An instance is created only when the caller supplies none; otherwise the given
			// object is filled in place.
			oreturn = ContextRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ctx);
		}
		obj = (ContextRuntimeValueImpl)oreturn;
		((UnmarshallingContext)ctx).parseToStartTag(null, "context-rv");
		// Attributes must be read while the parser sits on the start tag, before
		// parsePastStartTag; content is read next, and then the end tag is consumed.
		obj = ContextRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(obj, (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastStartTag(null, "context-rv");
		obj = ContextRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(obj, (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "context-rv");
		return obj;
	}	
	
	
	

}
