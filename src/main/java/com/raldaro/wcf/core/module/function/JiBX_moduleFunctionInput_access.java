package com.raldaro.wcf.core.module.function;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller type.
 */
public class JiBX_moduleFunctionInput_access
implements IUnmarshaller, IMarshaller
{
    /**
     * Test if object is present for unmarshalling.
     * 
     * @return <code>true</code> if present, <code>false</code> if not
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Only an "input" element with no namespace counts as present.
        return ctx.isAt(null, "input");
    }
    
    /**
     * Unmarshal an "input" element from XML.
     * 
     * @param obj existing object instance
     * @param ctx unmarshalling context
     * @return object instance, either new or existing
     * @exception JiBXException on error in unmarshalling
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
        throws JiBXException {
        // unmarshal body element: attributes plus object by type value(s)
        if (obj == null) {
            // When the caller passes no instance, one is created through the FunctionInput
            // factory.
            obj = FunctionInput.JiBX_module_newinstance_2_0(null, (UnmarshallingContext)ctx);
        }
        FunctionInput valu = (FunctionInput)obj;
        ((UnmarshallingContext)ctx).parseToStartTag(null, "input");
        
        // unmarshal attributes and value(s) separately
        valu = FunctionInput.
            JiBX_module_unmarshalAttr_2_0(valu, (UnmarshallingContext)ctx);
        
        // close out the element to leave ready for next
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "input");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "input");
        
        // return completed object
        return valu;
    }
    
    /**
     * Marshal object to XML as an empty "input" element with attributes.
     *
     * @param obj object instance
     * @param ctx marshalling context
     * @exception JiBXException on error in marshalling
     */
    public final void marshal(Object obj, IMarshallingContext ctx)
        throws JiBXException {
        // Pushed namespaces must be popped at the end of marshal.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        
        // marshal element header, attributes, and namespaces
        FunctionInput valu = (FunctionInput)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "input");
        // Attributes can only be written between startTagAttributes and closeStartEmpty. The
        // element has no content, so it is closed as an empty tag.
        FunctionInput.JiBX_module_marshalAttr_2_0(valu, (MarshallingContext)ctx);
        
        // complete the open start tag for the element
        ((MarshallingContext)ctx).closeStartEmpty();
        
        ctx.popNamespaces();
    }
    
    /**
     * Check if the given type name is the FunctionInput class.
     * 
     * @return <code>true</code> if it is, <code>false</code> if not
     */
    public final boolean isExtension(String type) {
        // Only the exact class name matches, so subclasses are not treated as extensions.
        if (!type.equals("com.raldaro.wcf.core.module.function.FunctionInput")) {
            return false;
        } else {
            return true;
        }
    }
    
}
