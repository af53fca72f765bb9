/*
 * Concrete unmarshaller for CreateDataObjectRuntimeValueImpl, bound to the create-data-object-rv
 * element. It follows the same steps as the context-rv unmarshaller but calls hooks suffixed 4_0.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesCreateDataObjectRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller
{

	
	
	public JiBX_configTypesCreateDataObjectRuntimeValueImpl_access() {}
	
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// Presence depends only on the element name, with no namespace.
		return ctx.isAt(null, "create-data-object-rv");
	}	
	
	public final Object unmarshal(Object oreturn, IUnmarshallingContext ctx)
		throws JiBXException
	{
    	CreateDataObjectRuntimeValueImpl obj;
    	
		if (oreturn == null) {
			// Creates a new instance only when no target object is passed in.
			oreturn = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_4_0(null, (UnmarshallingContext)ctx);
		}
		obj = (CreateDataObjectRuntimeValueImpl)oreturn;
		((UnmarshallingContext)ctx).parseToStartTag(null, "create-data-object-rv");
		// Reads attributes while positioned on the start tag; the order of tag parsing around this
		// call must be kept.
		obj = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(obj, (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastStartTag(null, "create-data-object-rv");
		// Child content is read after the start tag, before the matching end tag is consumed.
		obj = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(obj, (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "create-data-object-rv");
		return obj;
	}	
	
	
	

}
