/*
 * Reads and writes a StringRuntimeValueImpl as a "string-rv" element that carries both attributes
 * and child content, using the JiBX runtime contexts. unmarshal fills an instance in three steps:
 * attributes while the parser is on the start tag, then the body, then the end tag. marshal writes
 * the same three parts in the same order. isExtension lets the abstract BaseRuntimeValue mapping
 * accept this marshaller.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsStringRuntimeValueImpl_access
 implements IUnmarshaller,IMarshaller {
    
    /**
     * Matches on the element name only, with a null namespace, so any "string-rv" start tag at the
     * current position answers true.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "string-rv");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        // A non-null obj is filled in place and returned; only a null obj makes the class's
        // factory method create a new instance.
        StringRuntimeValueImpl inst = (obj!=null ? (StringRuntimeValueImpl)obj :
         StringRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ictx));
         ((UnmarshallingContext)ictx).parseToStartTag(null, "string-rv");
         // Attributes have to be read before parsePastStartTag, because after that call the parser
         // has moved beyond the tag that holds them.
         inst = StringRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastStartTag(null, "string-rv");
        inst = StringRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "string-rv");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      // The namespace set pushed here is popped again at the end of the method, so its
      // declarations cover only this element.
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");        StringRuntimeValueImpl inst = (StringRuntimeValueImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "string-rv");
        StringRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        StringRuntimeValueImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "string-rv");
        ictx.popNamespaces();
    }
    
    /**
     * Returns true for this class's own name and for BaseRuntimeValue; the abstract mapping's
     * baseMarshal rejects any marshaller that does not accept the base name.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl") ||
         mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
}
