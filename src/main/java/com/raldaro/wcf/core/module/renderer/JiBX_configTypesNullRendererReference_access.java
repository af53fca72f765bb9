package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX access class for mapped object com.raldaro.wcf.core.module.renderer.NullRendererReference
 * context factory.
 * 
 */

public class JiBX_configTypesNullRendererReference_access implements IUnmarshaller {

    /**
     * isPresent
     * 
     * @param ctx unmarshalling context
     * @return whether the current element is a null-renderer
     * @throws JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Matches the null-renderer element name with a null namespace.
        return ctx.isAt(null, "null-renderer");
    }

    /**
     * Unmarshal mapped object com.raldaro.wcf.core.module.renderer.NullRendererReference
     * 
     * @param obj existing instance or null
     * @param ctx unmarshalling context
     * @throws JiBXException
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        
        // A non-null obj is reused, and it must be a NullRendererReference or the cast fails.
        NullRendererReference instance;
        if(obj == null) {
            instance = NullRendererReference.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ctx);
        } else {
            instance = (NullRendererReference)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "null-renderer");
        // Attributes are read at the start tag, before parsePastStartTag moves on. The end tag is
        // then expected right after.
        instance = NullRendererReference.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "null-renderer");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "null-renderer");
        return instance;
    }
}
