/*
 * Reads and writes a ParameterReferenceImpl as an empty "parameter-reference" element whose state
 * is all in attributes, for the report factory's binding. unmarshal creates an instance if needed,
 * moves to the start tag, reads the attributes with the configTypes helpers and steps past both
 * tags. marshal opens the tag, writes the attributes with the module helper and closes it as
 * empty. The report factory's namespaces are pushed before writing and popped afterwards.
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
public class JiBX_reportParameterReferenceImpl_access implements IUnmarshaller, IMarshaller
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // Matches the element by local name alone, with no namespace.
        return ictx.isAt(null, "parameter-reference");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ParameterReferenceImpl inst = (ParameterReferenceImpl)obj;
        if (inst == null) {
            // A new instance is created only when the caller passes null; a supplied object is
            // filled in place.
            inst = ParameterReferenceImpl.JiBX_configTypes_newinstance_1_0(inst, ctx);
        } // end if
        // The parser must be on the start tag before the attribute helper runs, because attributes
        // are read from that tag.
        ctx.parseToStartTag(null, "parameter-reference");
        
        // attribute unmarshalling using inherited mapping
        inst = ParameterReferenceImpl.JiBX_configTypes_unmarshalAttr_1_0(inst, ctx);
        
        // content unmarshalling using inherited mapping
        ctx.parsePastStartTag(null, "parameter-reference");
        
        // Nothing is read between the tags, so the element is treated as empty.
        ctx.parsePastCurrentEndTag(null, "parameter-reference");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Pushing the report factory's namespaces is what sets this wrapper apart from the
        // settings and state variants, which are otherwise the same.
        ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        
        MarshallingContext ctx = (MarshallingContext)ictx;
        ParameterReferenceImpl inst = (ParameterReferenceImpl)obj;
        ctx.startTagAttributes(0, "parameter-reference");
        
        // attribute marshalling using inherited mapping
        ParameterReferenceImpl.JiBX_module_marshalAttr_1_0(inst, ctx);
        // Closed as a self-closing tag, matching the empty element that unmarshal reads.
        ctx.closeStartEmpty();
        
        ictx.popNamespaces();
    }
    
    public final boolean isExtension(String type) {
        // Recognises only ParameterReferenceImpl itself as an extension.
        return type.equals("com.raldaro.wcf.core.module.query.ParameterReferenceImpl");
    }
    
}
