package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX access class for mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
 * context factory.
 * 
 */

public class JiBX_configTypesDataRendererReference_access implements IUnmarshaller {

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
       
        
        // A non-null obj is reused, and it must be a DataRendererReference or the cast fails.
        DataRendererReference instance;
        if(obj == null) {
            instance = DataRendererReference.JiBX_configTypes_newinstance_2_0(null, (UnmarshallingContext)ctx);
        } else { 
            instance = (DataRendererReference)obj;
        }
        ((UnmarshallingContext)ctx).parseToStartTag(null, "data-renderer");
        // Attributes are read at the start tag, before parsePastStartTag moves on. The end tag is
        // then expected right after.
        instance = DataRendererReference.JiBX_configTypes_unmarshalAttr_2_0(instance, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "data-renderer");
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "data-renderer");
        return instance;
    }
}
