/*
 * Reads and writes a CreateDataObjectRuntimeValueImpl as a "create-data-object-rv" element with
 * attributes and child content. unmarshal fills a supplied or new instance, reading the
 * attributes, then the body, then the end tag. marshal writes the start tag and its attributes,
 * then the content, then the end tag, using the matching module methods. The abstract
 * BaseRuntimeValue mapping lists this type last among its subtypes, and isExtension lets its
 * baseMarshal accept this marshaller.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateCreateDataObjectRuntimeValueImpl_access
 implements IUnmarshaller,IMarshaller {
    
    /**
     * The name checked here must equal the tag used in unmarshal and marshal, or the abstract
     * mapping's probe would pick this type for elements it cannot parse.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "create-data-object-rv");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        // A caller-supplied instance is updated in place; otherwise the static factory method
        // creates one.
        CreateDataObjectRuntimeValueImpl inst = (obj!=null ? (CreateDataObjectRuntimeValueImpl)obj :
         CreateDataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_4_0(null, (UnmarshallingContext)ictx));
         ((UnmarshallingContext)ictx).parseToStartTag(null, "create-data-object-rv");
         // The attributes are taken from the start tag before the parser is moved past it.
         inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastStartTag(null, "create-data-object-rv");
        // Nested content is read while the parser is inside the element, before the end tag is
        // consumed.
        inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "create-data-object-rv");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      // The namespace push lasts until the matching pop at the end of the method.
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");        CreateDataObjectRuntimeValueImpl inst = (CreateDataObjectRuntimeValueImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "create-data-object-rv");
        CreateDataObjectRuntimeValueImpl.JiBX_module_marshalAttr_4_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        CreateDataObjectRuntimeValueImpl.JiBX_module_marshal_4_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "create-data-object-rv");
        ictx.popNamespaces();
    }
    
    /**
     * True for this class's own name and for BaseRuntimeValue, which is the check baseMarshal
     * enforces.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl") ||
         mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
}
