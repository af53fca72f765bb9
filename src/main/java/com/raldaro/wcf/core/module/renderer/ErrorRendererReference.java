package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;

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
 * The Error renderer
 */
public class ErrorRendererReference extends RendererReference implements ErrorRenderer, IUnmarshallable,IMarshallable
{
    /**
     * Factory class names separated by pipes, with a pipe at each end. DataRendererReference
     * carries the same list.
     */
    public static final String JiBX_bindingList = 
        "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory"+
        "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory" +
        "|com.raldaro.wcf.core.util.JiBX_reportFactory" +
        "|com.raldaro.wcf.core.settings.JiBX_settingsFactory" +
        "|com.raldaro.wcf.core.settings.JiBX_stateFactory" +
        "|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

    /**
     * No-argument constructor used when unmarshalling. rendererId stays null until the attributes
     * are read.
     */
    ErrorRendererReference() {
        super(null);
    }
    
    public ErrorRendererReference(String rendererId) {
        super(rendererId);
    }

    @Override
    @NotNull
    public ErrorRenderer getRenderer(@NotNull final ComponentContext context) {
        // Narrows the return type to ErrorRenderer. The lookup goes through RendererManager by id,
        // even though this class implements ErrorRenderer itself.
        return RendererManager.getErrorRenderer(context, rendererId, false);
    }

    
    /**
     * Create instance for mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
     * 
     * @param instance existing instance or null
     * @param ctx unmarshalling context
     * @return - the given instance, or a new one if it was null
     * @throws JiBXException
     */
    public static ErrorRendererReference JiBX_configTypes_newinstance_2_0(ErrorRendererReference instance, UnmarshallingContext ctx) throws JiBXException {
        
        // A non-null instance is returned unchanged, so unmarshalling can fill an existing object.
        if(instance == null) {
            instance = new ErrorRendererReference();
        }
        
        return instance;
    }
    
    /**
     * Unmarshal attributes for mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
     * 
     * @param instance object to fill
     * @param ctx unmarshalling context
     * @return the filled instance
     * @throws JiBXException
     */
    public static ErrorRendererReference JiBX_configTypes_unmarshalAttr_2_0(ErrorRendererReference instance,
            UnmarshallingContext ctx) throws JiBXException {
        
        // The instance stays on the context stack while the shared attributes are read. It is
        // popped afterwards so the stack is balanced again.
        ctx.pushTrackedObject(instance);
        RendererReference.JiBX_configTypes_unmarshalAttr_1_0(instance, ctx);
        ctx.popObject();
        return instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.renderer.ErrorRendererReference";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Dispatches to the unmarshaller registered under this class name. That name must match
        // JiBX_getName.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference").unmarshal(this, ctx);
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
        return "com.raldaro.wcf.core.module.renderer.ErrorRendererReference";
    }

    /**
     * Marshal attributes for mapped object com.raldaro.wcf.core.module.renderer.ErrorRendererReference
     * 
     * @param instance object to marshal
     * @param ctx marshalling context
     * @throws JiBXException
     */
    public static void JiBX_module_marshalAttr_2_0(ErrorRendererReference instance, MarshallingContext ctx) throws JiBXException
    {
        // Push and pop bracket the shared attribute write and must stay paired.
        ctx.pushObject(instance);
        RendererReference.JiBX_module_marshalAttr_1_0(instance, ctx);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.renderer.ErrorRendererReference").marshal(this, ctx);
    }
    
}
