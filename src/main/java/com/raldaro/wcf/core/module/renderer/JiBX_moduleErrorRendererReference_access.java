package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX access class for mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
 * context factory.
 * 
 */

public class JiBX_moduleErrorRendererReference_access implements IUnmarshaller, IMarshaller {

    /**
     * isPresent
     * 
     * @param ctx unmarshalling context
     * @return whether the current element is an error-renderer
     * @throws JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Matches the error-renderer element name with a null namespace.
        return ctx.isAt(null, "error-renderer");
    }

    /**
     * Unmarshal mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
     * 
     * @param obj existing instance or null
     * @param ctx unmarshalling context
     * @throws JiBXException
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        
        // Creation and attribute reading reuse the configTypes helpers, so both bindings fill the
        // object the same way.
        ErrorRendererReference instance;
        if(obj == null) {
            instance = ErrorRendererReference.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ctx);
        } else {
            // A non-null obj must be an ErrorRendererReference or the cast fails.
            instance = (ErrorRendererReference)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "error-renderer");
        instance = ErrorRendererReference.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "error-renderer");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "error-renderer");
        return instance;
    }

    /**
     * Marshal mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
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
        
        ErrorRendererReference instance = (ErrorRendererReference)obj;
        ((MarshallingContext)ctx).startTagAttributes(0, "error-renderer");
        // Attributes must be written between startTagAttributes and closeStartEmpty. The element
        // is always written empty, with no content.
        ErrorRendererReference.JiBX_module_marshalAttr_2_0(instance, (MarshallingContext)ctx);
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
        return mapName.equals("com.raldaro.wcf.core.module.renderer.ErrorRendererReference") || 
               mapName.equals("com.raldaro.wcf.core.module.renderer.RendererReference");
     
    }
}
