/*
 * Holds the dynamic contexts read from a global descriptor, keyed by each context's output key in
 * document order. JiBX_component_unmarshal_1_0 reads consecutive dynamic-context elements through
 * the unmarshaller registered for DynamicContext and stores each one through addDynamicContext.
 * JiBX_component_newinstance_1_0 reuses a supplied instance, or makes a new one when given null.
 */
package com.raldaro.wcf.core.component.info;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class GlobalComponentInfo implements IUnmarshallable
{
    /**
     * LinkedHashMap keeps the order in which keys first appear; a later context with the same
     * output key replaces the stored value but keeps the original position.
     */
    final Map<String, DynamicContext> globalDynamicContexts = new LinkedHashMap<String, DynamicContext>();

    private void addDynamicContext(final DynamicContext dyn)
    {
        globalDynamicContexts.put(dyn.getOutputKey(), dyn);
    }

    // makers
    public static GlobalComponentInfo JiBX_component_newinstance_1_0(GlobalComponentInfo dest, UnmarshallingContext ctx)
            throws JiBXException
    {
        return dest==null ? new GlobalComponentInfo() : dest;
    } // end of JiBX_component_newinstance_1_0
    
    public static GlobalComponentInfo JiBX_component_unmarshal_1_0(GlobalComponentInfo newobj, UnmarshallingContext ctx)
            throws JiBXException
    {
        ctx.pushTrackedObject(newobj);
        // The loop stops at the first sibling that is not a dynamic-context element, so a
        // descriptor with none leaves the map empty; pushTrackedObject and popObject keep this
        // object tracked while its children are read.
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.DynamicContext").isPresent(ctx)) {
            newobj.addDynamicContext((DynamicContext)ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.DynamicContext").unmarshal(null, ctx));
        }
        ctx.popObject();

        // all unmarshalling completed - return object
        return newobj;
    }
    
    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.GlobalComponentInfo";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // Delegates to whatever unmarshaller the context has registered under this class name,
        // passing this so the existing instance is filled rather than replaced.
        ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.GlobalComponentInfo").unmarshal(this, ctx);
    }

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|";
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.component.info.GlobalComponentInfo";
    } // end of JiBX_getName
}
