/*
 * Reads and writes a create-data-object element for CreateDataObject through the JiBX runtime,
 * under the settings factory's namespaces. The element holds only attributes. Reading fills a new
 * or supplied instance and consumes the end tag directly, and writing emits a self-closed tag.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_settingsCreateDataObject_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    
    public final boolean isExtension(String mapping) {
        // Only the CreateDataObject name matches. Because the BaseRuntimeValue name is not
        // accepted, the base handler's baseMarshal check would reject this marshaller.
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.CreateDataObject");
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        return ctx.isAt(null, "create-data-object");
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        CreateDataObject inst;
        
        if (obj == null) {
            // With no target object, a fresh instance comes from the class's factory method.
            // Otherwise the supplied object is cast and filled in place.
            inst = CreateDataObject.JiBX_configTypes_newinstance_1_0(null, ctx);
        } else {
            inst = (CreateDataObject)obj;
        }
        ctx.parseToStartTag(null, "create-data-object");
        //  unmarshal attribute information
        inst = CreateDataObject.JiBX_configTypes_unmarshalAttr_1_0(inst, ctx);
        ctx.parsePastStartTag(null, "create-data-object");
        // No content step runs before the end tag, so only the attributes reach the instance.
        ctx.parsePastCurrentEndTag(null, "create-data-object");
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        CreateDataObject inst = (CreateDataObject)obj;
        
        // Element tag
        ctx.startTagAttributes(0, "create-data-object");
        // Output the attributes
        CreateDataObject.JiBX_module_marshalAttr_1_0(inst, ctx);
        // closeStartEmpty writes the element as an empty tag, so no endTag call is needed.
        ctx.closeStartEmpty();
        ctx.popNamespaces();
    }
}
