/*
 * Reads and writes a SyntheticPathImpl as an empty "synthetic-path" element that keeps all of its
 * state in attributes. unmarshal creates an instance when none is passed, moves to the start tag,
 * fills the instance from the attributes using SyntheticPathImpl's static helpers, and then steps
 * past both tags. marshal opens the tag, writes the attributes and closes the tag as empty, with
 * the module factory's namespaces pushed around these steps.
 */
package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/** Wrapper class to access unmarshalling for mapping in unmarshalled class and superclasses/interfaces. */
public class JiBX_moduleSyntheticPathImpl_access implements IUnmarshaller, IMarshaller
{

    /**
     * Matches on the local name only, with no namespace, at the current parse position.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "synthetic-path");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        SyntheticPathImpl inst = (SyntheticPathImpl)obj;
        if (inst == null) {
            // A fresh instance is made only when the caller supplies none; otherwise the given
            // object is filled in place.
            inst = SyntheticPathImpl.JiBX_module_newinstance_1_0(inst, ctx);
        } // end if
        // The parser must sit on the start tag before attributes are read, since they come from
        // that tag.
        ctx.parseToStartTag(null, "synthetic-path");
        
        // attribute unmarshalling using inherited mapping
        inst = SyntheticPathImpl.JiBX_module_unmarshalAttr_1_0(inst, ctx);
        
        // content unmarshalling using inherited mapping
        ctx.parsePastStartTag(null, "synthetic-path");
        
        // No child content is read between the tags, so the element is treated as empty.
        ctx.parsePastCurrentEndTag(null, "synthetic-path");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        
        MarshallingContext ctx = (MarshallingContext)ictx;
        SyntheticPathImpl inst = (SyntheticPathImpl)obj;
        // Opens the tag without closing it, so the attribute helper below can still add to it.
        ctx.startTagAttributes(0, "synthetic-path");
        
        // attribute marshalling using inherited mapping
        SyntheticPathImpl.JiBX_module_marshalAttr_1_0(inst, ctx);
        // Written as a self-closing tag, matching the empty element that unmarshal expects.
        ctx.closeStartEmpty();
        
        ictx.popNamespaces();
    }
    
    /**
     * Recognises only its own class name, so no other type is treated as an extension of it.
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.module.query.SyntheticPathImpl");
    }
    
}
