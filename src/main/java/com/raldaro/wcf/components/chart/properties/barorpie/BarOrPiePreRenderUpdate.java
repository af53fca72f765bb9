/*
 * Routes the pre-render pass for a bar or pie chart's general options. The constructor registers
 * "general" as a supported property, and getHandlersUpdateHandler hands that property to a new
 * GeneralPreRenderUpdate, which sets the customizer flags. updateProperty and updateDone add
 * nothing of their own and pass their arguments on to BaseUpdateHandler.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/**
 * Bar or pie chart prerender updates. 
 * This is used to prerender the general options.
 */
public class BarOrPiePreRenderUpdate extends BaseUpdateHandler {

    /**
     * Property name for bar or pie chart general options.
     */
    public static final String GENERAL_PROPERTY_NAME = "general";
    
    /*--------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------*/
    public BarOrPiePreRenderUpdate() {
        // These flags differ from GeneralPreRenderUpdate's (false, true, false) only in the first
        // argument.
        super(true, true, false);
        addSupportedProperty(GENERAL_PROPERTY_NAME);
    }
    
    /*--------------------------------------------------------------
    | Public Methods : Implement BaseUpdateHandler
    --------------------------------------------------------------*/
    /* (non-Javadoc)
     * @see Updateable#updateProperty(ComponentContext, Object, Object, ConfigDataObject, ConfigProperty)
     */
    public void updateProperty(ComponentContext componentContext,
            Object                   rootTarget,
            Object                   target,
            ConfigDataObject         dataObject,
            ConfigProperty         property)
    {
        // This override and updateDone only call the superclass, so behaviour matches
        // BaseUpdateHandler's.
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);
    }
    
    /*--------------------------------------------------------------
    | Public Methods : Implement PropertyUpdate 
    --------------------------------------------------------------*/
    /* (non-Javadoc)
     * @see PropertyUpdate#updateDone(ComponentContext, Object, Object, ConfigDataObject, ConfigDataObject)
     */
    public void updateDone(ComponentContext componentContext,    
                    Object                   rootTarget,
                    Object                   target,
                    ConfigDataObject         dataObject,
                    ConfigDataObject         parentDataObject)
    {
        super.updateDone(componentContext, rootTarget, target, dataObject, parentDataObject);
    }

    /*--------------------------------------------------------------
    | Protected Methods : Implement BaseUpdateHandler 
    --------------------------------------------------------------*/
    protected PropertyUpdate getHandlersUpdateHandler(ConfigProperty property) {
        PropertyUpdate handler = null;
        
        // A new GeneralPreRenderUpdate is built on every call, so no handler state carries over
        // between lookups of "general".
        if (GENERAL_PROPERTY_NAME.equals(property.getName())) {
            handler = new GeneralPreRenderUpdate();
        }
        
        // Any other property falls back to the handler getUpdateHandler gives for the property's
        // value type; if that is null too, null is returned as is.
        if (handler == null) {
            handler = getUpdateHandler(property.getValueType());
        }
        
        return handler;
    }
}
