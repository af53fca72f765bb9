/*
 * Reads and writes a create-data-object-rv element for CreateDataObjectRuntimeValueImpl through
 * the JiBX runtime, under the settings factory's namespaces. Reading fills a new or supplied
 * instance, first from attributes and then from child content, before consuming the end tag.
 * Writing mirrors that order exactly. isExtension also accepts the BaseRuntimeValue name, so this
 * handler passes the base mapping's extension check.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_settingsCreateDataObjectRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObjectRuntimeValueImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // The element name tested here, create-data-object-rv, differs from the plain
        // create-data-object element used by the CreateDataObject handler.
        return ctx.isAt(null, "create-data-object-rv");
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        CreateDataObjectRuntimeValueImpl inst;
        
        if (obj == null) {
            // Without a target object, a new instance comes from the class's factory method.
            // Otherwise the caller's object must be a CreateDataObjectRuntimeValueImpl, or the
            // cast throws ClassCastException.
            inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_4_0(null, ctx);
        } else {
            inst = (CreateDataObjectRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag(null, "create-data-object-rv");
        //  unmarshal attribute information
        inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(inst, ctx);
        // Attributes have already been read while the start tag was current. This call moves past
        // the tag so the content step can read the child elements.
        ctx.parsePastStartTag(null, "create-data-object-rv");
        //  unmarshal the content objects for the element
        inst = CreateDataObjectRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "create-data-object-rv");
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        CreateDataObjectRuntimeValueImpl inst = (CreateDataObjectRuntimeValueImpl)obj;
        
        // Element tag
        ctx.startTagAttributes(0, "create-data-object-rv");
        // Output the attributes
        CreateDataObjectRuntimeValueImpl.JiBX_module_marshalAttr_4_0(inst, ctx);
        // The start tag is closed for content rather than self-closed, so the endTag call after
        // the content step is needed to finish the element.
        ctx.closeStartContent();
        // Process element content
        CreateDataObjectRuntimeValueImpl.JiBX_module_marshal_4_0(inst, ctx);
        // Conclude the element with all children processed
        ctx.endTag(0, "create-data-object-rv");
        // This balances the pushNamespaces call at the top of the method.
        ctx.popNamespaces();
    }
}
