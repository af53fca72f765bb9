/*
 * Reads and writes a CreateDataObject as an empty "create-data-object" element that holds data
 * only in attributes. unmarshal reads the attributes, then passes over the start tag and the end
 * tag. marshal writes the attributes and a self-closing tag. Its isExtension accepts only this
 * class's own name, and the abstract BaseRuntimeValue mapping does not list this type among its
 * subtypes.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateCreateDataObject_access
 implements IUnmarshaller,IMarshaller {
    
    /**
     * This tag name is distinct from "create-data-object-rv", so the two mappings match different
     * elements.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "create-data-object");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        CreateDataObject inst = (obj!=null ? (CreateDataObject)obj :
         CreateDataObject.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext)ictx));
         ((UnmarshallingContext)ictx).parseToStartTag(null, "create-data-object");
         // Attributes are the only data read; no content call runs before the end tag is consumed.
         inst = CreateDataObject.JiBX_configTypes_unmarshalAttr_1_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastStartTag(null, "create-data-object");
         ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "create-data-object");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      // The push here is undone by popNamespaces after the empty tag is closed.
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");        CreateDataObject inst = (CreateDataObject)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "create-data-object");
        CreateDataObject.JiBX_module_marshalAttr_1_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }
    
    /**
     * Only the exact class name matches, so baseMarshal in the BaseRuntimeValue mapping would
     * reject this marshaller with its "must extend" error.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject");
    }
    
}
