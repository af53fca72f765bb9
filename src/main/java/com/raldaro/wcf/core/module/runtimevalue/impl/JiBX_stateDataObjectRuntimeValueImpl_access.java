/*
 * Reads and writes a DataObjectRuntimeValueImpl as an empty "data-object-rv" element whose data is
 * carried only in attributes. unmarshal uses a supplied instance or creates one, reads the
 * attributes, and then moves past the start tag and the end tag. marshal writes the attributes and
 * closes the tag as self-closing. isExtension also accepts BaseRuntimeValue, so the abstract
 * mapping can dispatch to this marshaller.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateDataObjectRuntimeValueImpl_access
 implements IUnmarshaller,IMarshaller {
    
    /**
     * The abstract BaseRuntimeValue mapping calls this check third in its chain when it resolves
     * which subtype an element belongs to.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "data-object-rv");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        // A non-null obj is reused as the target; a null obj makes the factory method build a new
        // instance.
        DataObjectRuntimeValueImpl inst = (obj!=null ? (DataObjectRuntimeValueImpl)obj :
         DataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ictx));
         ((UnmarshallingContext)ictx).parseToStartTag(null, "data-object-rv");
         // Only attributes are read, and they must be taken before parsePastStartTag moves off the
         // tag.
         inst = DataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastStartTag(null, "data-object-rv");
         ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "data-object-rv");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");        DataObjectRuntimeValueImpl inst = (DataObjectRuntimeValueImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "data-object-rv");
        DataObjectRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartEmpty();
        ictx.popNamespaces();
    }
    
    /**
     * Returns true for this class's own name and for BaseRuntimeValue, which satisfies
     * baseMarshal's extension check.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl") ||
         mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
}
