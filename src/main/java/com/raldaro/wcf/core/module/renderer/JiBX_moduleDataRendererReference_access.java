package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX access class for mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
 * context factory.
 * 
 */

public class JiBX_moduleDataRendererReference_access implements IUnmarshaller, IMarshaller {

    /**
     * isPresent
     * 
     * @param ctx unmarshalling context
     * @return whether the current element is a data-renderer
     * @throws JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Matches the data-renderer element name with a null namespace.
        return ctx.isAt(null, "data-renderer");
    }

    /**
     * Unmarshal mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
     * 
     * @param obj existing instance or null
     * @param ctx unmarshalling context
     * @throws JiBXException
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        
        // Creation and attribute reading reuse the configTypes helpers, so both bindings fill the
        // object the same way.
        DataRendererReference instance;
        if(obj == null) {
            instance = DataRendererReference.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ctx);
        } else{
            // A non-null obj must be a DataRendererReference or the cast fails.
            instance = (DataRendererReference)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "data-renderer");
        instance = DataRendererReference.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "data-renderer");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "data-renderer");
        return instance;
    }

    /**
     * Marshal mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
     * 
     * @param obj object to marshal
     * @param ctx marshalling context
     * @throws JiBXException
     */
    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException 
    {
        // The module binding's namespaces apply only to this element. They are popped at the end,
        // and the two calls must stay paired.
        ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        
        DataRendererReference instance = (DataRendererReference)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "data-renderer");
        // Attributes must be written between startTagAttributes and closeStartEmpty. The element
        // is always written empty, with no content.
        DataRendererReference.JiBX_module_marshalAttr_2_0(instance, (MarshallingContext)ctx);
        ((MarshallingContext)ctx).closeStartEmpty();
        
        ctx.popNamespaces();
    }

    /**
     * isExtension
     * 
     * @param mapName mapping name
     * @return is this mapping is extension
     */
    public final boolean isExtension(String mapName) {
        // This mapping answers both for its own class name and for RendererReference.
        return mapName.equals("com.raldaro.wcf.core.module.renderer.DataRendererReference") || 
               mapName.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
     
    }
}
