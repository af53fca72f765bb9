/*
 * Reads and writes a ContextRuntimeValueImpl as a "context-rv" element with attributes and nested
 * content. unmarshal reuses or creates the instance, reads the attributes on the start tag, steps
 * inside, reads the body, then consumes the end tag. marshal opens the tag, writes the attributes,
 * leaves the tag open for the body content and then closes the element, so both directions handle
 * the same three parts in the same order.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateContextRuntimeValueImpl_access
 implements IUnmarshaller,IMarshaller {
    
    /**
     * Looks only at the local name "context-rv", with no namespace, at the current parser
     * position.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "context-rv");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        // Filling a passed-in object keeps whatever state it already holds; a null obj gets a
        // fresh instance from the factory method.
        ContextRuntimeValueImpl inst = (obj!=null ? (ContextRuntimeValueImpl)obj :
         ContextRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext)ictx));
         ((UnmarshallingContext)ictx).parseToStartTag(null, "context-rv");
         // The attribute read must come before parsePastStartTag, which moves the parser off the
         // tag that carries the attributes.
         inst = ContextRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastStartTag(null, "context-rv");
        // Body content is read between the start tag and the end tag, so the parser sits on the
        // "context-rv" end tag when the next step runs.
        inst = ContextRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, (UnmarshallingContext)ictx);
         ((UnmarshallingContext)ictx).parsePastCurrentEndTag(null, "context-rv");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
      // This push is paired with the popNamespaces call at the end of the method.
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");        ContextRuntimeValueImpl inst = (ContextRuntimeValueImpl)obj;
        ((MarshallingContext)ictx).startTagAttributes(0, "context-rv");
        ContextRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).closeStartContent();
        ContextRuntimeValueImpl.JiBX_module_marshal_3_0(inst, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "context-rv");
        ictx.popNamespaces();
    }
    
    /**
     * Accepting BaseRuntimeValue as well as its own name lets the abstract mapping's baseMarshal
     * delegate to this marshaller.
     */
    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl") ||
         mapname.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
}
