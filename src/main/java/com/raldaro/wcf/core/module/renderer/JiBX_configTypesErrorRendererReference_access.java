package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX access class for mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
 * context factory.
 * 
 */

public class JiBX_configTypesErrorRendererReference_access implements IUnmarshaller {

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
        
        // A non-null obj is reused, and it must be an ErrorRendererReference or the cast fails.
        ErrorRendererReference instance;
        if(obj == null) {
            instance = ErrorRendererReference.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ctx);
        } else {
            instance = (ErrorRendererReference)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "error-renderer");
        // Attributes are read at the start tag, before parsePastStartTag moves on. The end tag is
        // then expected right after.
        instance = ErrorRendererReference.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "error-renderer");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "error-renderer");
        return instance;
    }
}
