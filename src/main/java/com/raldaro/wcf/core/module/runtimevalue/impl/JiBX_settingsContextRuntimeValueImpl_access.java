/*
 * Reads and writes a context-rv element for ContextRuntimeValueImpl through the JiBX runtime,
 * under the settings factory's namespaces. Both directions follow the same order: attributes on
 * the start tag, then child content, then the end tag. Reading fills either a new instance or one
 * supplied by the caller.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_settingsContextRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // Presence depends only on the local name context-rv being at the current position; the
        // namespace is not checked.
        return ctx.isAt(null, "context-rv");
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        ContextRuntimeValueImpl inst;
        
        if (obj == null) {
            // Without a target object, a new instance comes from the class's factory method. With
            // one, the caller's object is filled in place and returned.
            inst = ContextRuntimeValueImpl.JiBX_configTypes_newinstance_3_0(null, ctx);
        } else {
            inst = (ContextRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag(null, "context-rv");
        //  unmarshal attribute information
        inst = ContextRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_3_0(inst, ctx);
        // This call must follow the attribute read, because attributes are only available while
        // the start tag is current. The content step after it reads the children before the end
        // tag is consumed.
        ctx.parsePastStartTag(null, "context-rv");
        //  unmarshal the content objects for the element
        inst = ContextRuntimeValueImpl.JiBX_configTypes_unmarshal_3_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "context-rv");
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ContextRuntimeValueImpl inst = (ContextRuntimeValueImpl)obj;
        
        // Element tag
        ctx.startTagAttributes(0, "context-rv");
        // Output the attributes
        ContextRuntimeValueImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
        // closeStartContent leaves the element open for children, which is why endTag is required
        // once the content has been written.
        ctx.closeStartContent();
        // Process element content
        ContextRuntimeValueImpl.JiBX_module_marshal_3_0(inst, ctx);
        // Conclude the element with all children processed
        ctx.endTag(0, "context-rv");
        ctx.popNamespaces();
    }
}
