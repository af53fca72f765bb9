/*
 * Unmarshals the abstract renderer reference by picking a concrete mapping for the current XML
 * element. isPresent and unmarshal both probe the data, null and error renderer unmarshallers in
 * that order, each fetched from the context by class name, and the first whose isPresent matches
 * is used. When an instance is already supplied, no probing happens and only the shared base
 * attributes are read into it.
 */
package com.raldaro.wcf.core.module.renderer;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX access class for mapped object com.raldaro.wcf.core.module.renderer.RendererReference
 * context factory.
 * 
 */

public class JiBX_configTypesRendererReference_access implements IUnmarshaller {

    /**
     * isPresent
     * 
     * @param ctx unmarshalling context
     * @return whether any renderer reference mapping matches the current element
     * @throws JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Returns true at the first matching concrete mapping; false means none of the three
        // accepts this element.
        if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference").isPresent(ctx)) {
            return true;
        } else if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference").isPresent(ctx)) {
            return true;
        } else if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference").isPresent(ctx)) {
            return true;
        }
        return false;
    }

    /**
     * Unmarshal mapped object com.raldaro.wcf.core.module.renderer.RendererReference
     * 
     * @param obj existing instance or null
     * @param ctx unmarshalling context
     * @throws JiBXException
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ctx) throws JiBXException {
        
        IUnmarshaller mapUnmarshaller;

        RendererReference instance;
        // With no instance to fill, the whole element goes to the first matching concrete
        // unmarshaller, which builds the matching subclass.
        if(obj == null) {
            mapUnmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference");
            if (!mapUnmarshaller.isPresent(ctx)) {
                mapUnmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference");
                if (!mapUnmarshaller.isPresent(ctx)) {
                    mapUnmarshaller = ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference");
                    if (!mapUnmarshaller.isPresent(ctx)) {
                        // No subtype matched, so this fails and names the current element.
                        throw new JiBXException(
                            "Element " + ((UnmarshallingContext)ctx).currentNameString() +
                            " has no mapping that extends com.raldaro.wcf.core.module.renderer.RendererReference"
                        );
                    }
                }
            }
            return mapUnmarshaller.unmarshal(null, ctx);
        } else {

            // The supplied instance keeps its own subclass; only base attributes are read, then
            // the parser steps to the next event.
            instance = (RendererReference)obj;
            instance = RendererReference.JiBX_configTypes_unmarshalAttr_1_0(instance, (UnmarshallingContext)ctx);
            ((UnmarshallingContext)ctx).next();
        }
        
        return instance;
    }
}
