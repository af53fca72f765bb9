package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 *
 * The data renderer reference
 */
public class DataRendererReference extends RendererReference implements IUnmarshallable,IMarshallable
{
    /**
     * Factory class names separated by pipes, with a pipe at each end. ErrorRendererReference
     * carries the same list.
     */
    public static final String JiBX_bindingList = 
        "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory" +
        "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" +
        "|com.raldaro.wcf.core.util.JiBX_reportFactory" +
        "|com.raldaro.wcf.core.settings.JiBX_settingsFactory" +
        "|com.raldaro.wcf.core.settings.JiBX_stateFactory" +
        "|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";
    
    /**
     * No-argument constructor used when unmarshalling. rendererId stays null until the attributes
     * are read.
     */
    DataRendererReference() {
        super(null);
    }
    
    public DataRendererReference(String rendererId) {
        super(rendererId);
    }

    @Override
    @NotNull
    public DataRenderer getRenderer(@NotNull final ComponentContext context) {
        // Looks up the renderer by id on every call; nothing is cached in this class.
        return RendererManager.getRendererById(rendererId, context, null, null);
    }

    /**
     * Create instance for mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
     * 
     * @param instance existing instance or null
     * @param ctx unmarshalling context
     * @return - the given instance, or a new one if it was null
     * @throws JiBXException
     */
    public static DataRendererReference JiBX_configTypes_newinstance_2_0(DataRendererReference instance, UnmarshallingContext ctx) throws JiBXException {
        
        // A non-null instance is returned unchanged, so unmarshalling can fill an existing object.
        if(instance == null) {
            instance = new DataRendererReference();
        }
        return instance;
    }

    /**
     * Unmarshal attributes for mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
     * 
     * @param instance object to fill
     * @param ctx unmarshalling context
     * @return the filled instance
     * @throws JiBXException
     */
    public static DataRendererReference JiBX_configTypes_unmarshalAttr_2_0(DataRendererReference instance,
            UnmarshallingContext ctx) throws JiBXException {
        
        // The instance sits on the context's object stack while the shared RendererReference
        // attributes are read. Popping it afterwards keeps the stack balanced for the enclosing
        // element.
        ctx.pushTrackedObject(instance);
        RendererReference.JiBX_configTypes_unmarshalAttr_1_0(instance, ctx);
        ctx.popObject();
        return instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.renderer.DataRendererReference";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Uses whatever unmarshaller the context has registered under this class name. That name
        // must match JiBX_getName.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference").unmarshal(this, ctx);
    }

    /**
     * getName
     * 
     * 
     * @return JiBX name
     */
    @Override
    public String JiBX_getName() {
        // Must match the name used in the unmarshal and marshal lookups in this class.
        return "com.raldaro.wcf.core.module.renderer.DataRendererReference";
    }
    
    /**
     * Marshal attributes for mapped object com.raldaro.wcf.core.module.renderer.DataRendererReference
     * 
     * @param instance object to marshal
     * @param ctx marshalling context
     * @throws JiBXException
     */
    public static void JiBX_module_marshalAttr_2_0(DataRendererReference instance, MarshallingContext ctx) throws JiBXException
    {
        // The push and pop around the shared attribute write must stay paired.
        ctx.pushObject(instance);
        RendererReference.JiBX_module_marshalAttr_1_0(instance, ctx);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.renderer.DataRendererReference").marshal(this, ctx);
    }
    
}
