/*
 * Reads and writes a SequenceReactionImpl as a "sequence" element with no namespace. JiBX calls
 * isPresent to test the current element, unmarshal to build or fill an object from it, and marshal
 * to write one back. This class handles only the enclosing tags and the namespace set, and hands
 * the element body to static methods on SequenceReactionImpl. No attribute step is taken in either
 * direction, so only child content is read or written.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleSequenceReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "sequence");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        SequenceReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // With no target passed in, a fresh instance comes from the class's own factory method;
        // otherwise the caller's object is filled in place and must be a SequenceReactionImpl or
        // the cast fails.
        if (obj == null) {
            inst = (SequenceReactionImpl)SequenceReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        } else {
            inst = (SequenceReactionImpl)obj;
        }
    
        // Stepping past the start tag first leaves the parser at the element's content, where the
        // body reader expects to begin.
        ctx.parsePastStartTag(null,"sequence");
        inst = (SequenceReactionImpl)SequenceReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
    
        // After the body is read, the parser must be at the closing "sequence" tag; stepping past
        // it returns control to the caller at the next sibling.
        ctx.parsePastCurrentEndTag(null,"sequence");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // The namespace index 0 used by startTag and endTag is resolved against the table pushed
        // here, so the push must come before the first tag and the pop after the last.
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        SequenceReactionImpl inst = (SequenceReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
    
        ctx.startTag(0, "sequence");
        SequenceReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "sequence");
        ctx.popNamespaces();
    }

    /**
     * Returns true only for this class's own mapping name or the ReactionImpl mapping, so this
     * marshaller is accepted where either is expected.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
