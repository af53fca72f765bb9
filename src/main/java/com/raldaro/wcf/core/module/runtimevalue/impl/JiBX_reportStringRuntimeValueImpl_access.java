/*
 * Reads and writes a string-rv XML element for StringRuntimeValueImpl through the JiBX runtime.
 * Reading fills a new or supplied instance from the element's attributes and then from its child
 * content. Writing puts the values back in the same order: attributes on the start tag, then
 * content, then the end tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_reportStringRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    
    /**
     * Answers true for its own class name and for the BaseRuntimeValue name, so a check for the
     * abstract base mapping accepts this marshaller for a string value.
     */
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // Only the local element name is tested, with no namespace, so any string-rv start tag at
        // the current position counts as present.
        return ctx.isAt(null, "string-rv");
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        StringRuntimeValueImpl inst;
        
        if (obj == null) {
            inst = StringRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, ctx);
        } else {
            inst = (StringRuntimeValueImpl)obj;
        }
        // Attributes can only be read while the start tag is current, so this call and the
        // attribute step must come before parsePastStartTag moves into the content.
        ctx.parseToStartTag(null, "string-rv");
        //  unmarshal attribute information
        inst = StringRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
        ctx.parsePastStartTag(null, "string-rv");
        //  unmarshal the content objects for the element
        inst = StringRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "string-rv");
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // The namespace setup pushed here is undone by popNamespaces at the end, and the two calls
        // must stay paired.
        ctx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
        StringRuntimeValueImpl inst = (StringRuntimeValueImpl)obj;
        
        // Element tag
        ctx.startTagAttributes(0, "string-rv");
        // Output the attributes
        StringRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
        ctx.closeStartContent();
        // Process element content
        StringRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
        // Conclude the element with all children processed
        ctx.endTag(0, "string-rv");
        ctx.popNamespaces();
    }
}
