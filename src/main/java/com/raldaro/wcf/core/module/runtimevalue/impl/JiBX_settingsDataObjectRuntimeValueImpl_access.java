/*
 * Reads and writes a data-object-rv element for DataObjectRuntimeValueImpl through the JiBX
 * runtime, under the settings factory's namespaces. The element carries only attributes. Reading
 * copies them into a new or supplied instance and consumes the end tag right away, and writing
 * emits them on a self-closed tag. isExtension also accepts the BaseRuntimeValue name, so the base
 * mapping's checks accept this handler.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

public class JiBX_settingsDataObjectRuntimeValueImpl_access implements org.jibx.runtime.IUnmarshaller, org.jibx.runtime.IMarshaller
{
    
    public final boolean isExtension(String mapping) {
        return mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl") ||
            mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue");
    }
    
    public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // Only the local name data-object-rv is tested, with no namespace.
        return ctx.isAt(null, "data-object-rv");
    }
    
    public final Object unmarshal(Object obj, org.jibx.runtime.IUnmarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.UnmarshallingContext ctx = (org.jibx.runtime.impl.UnmarshallingContext)ictx;
        DataObjectRuntimeValueImpl inst;
        
        if (obj == null) {
            // Without a target object, a new instance comes from the class's factory method. A
            // supplied object must be a DataObjectRuntimeValueImpl, or the cast throws
            // ClassCastException.
            inst = DataObjectRuntimeValueImpl.JiBX_configTypes_newinstance_2_0(null, ctx);
        } else {
            inst = (DataObjectRuntimeValueImpl)obj;
        }
        ctx.parseToStartTag(null, "data-object-rv");
        //  unmarshal attribute information
        inst = DataObjectRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "data-object-rv");
        // Nothing is read between the start and end tags, so the attributes are the only data that
        // reaches the instance.
        ctx.parsePastCurrentEndTag(null, "data-object-rv");
        return inst;
    }
    
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx) throws org.jibx.runtime.JiBXException {
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        DataObjectRuntimeValueImpl inst = (DataObjectRuntimeValueImpl)obj;
        
        // Element tag
        ctx.startTagAttributes(0, "data-object-rv");
        // Output the attributes
        DataObjectRuntimeValueImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
        // The element is written as an empty tag, so no endTag call follows, and popNamespaces
        // undoes the earlier push.
        ctx.closeStartEmpty();
        ctx.popNamespaces();
    }
}
