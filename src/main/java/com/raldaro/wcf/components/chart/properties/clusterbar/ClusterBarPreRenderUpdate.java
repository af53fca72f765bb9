/*
 * Routes the "general" pre-render property of a cluster bar chart to a fresh
 * GeneralPreRenderUpdate, and leaves every other property to the base class's handler lookup by
 * value type. The constructor registers "general" as supported. updateProperty and updateDone only
 * delegate to the base class, so any change in behaviour comes from getHandlersUpdateHandler.
 */
package com.raldaro.wcf.components.chart.properties.clusterbar;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/** Responsible for setting cluster bar chart pre-render properties */
public class ClusterBarPreRenderUpdate extends BaseUpdateHandler
{

    public static final String GENERAL_PROPERTY_NAME = "general";


    public ClusterBarPreRenderUpdate()
    {
        super(true, true, false);
        addSupportedProperty(GENERAL_PROPERTY_NAME);
    }

    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);
    }

    @Override
    public void updateDone(ComponentContext componentContext,
                           Object rootTarget,
                           Object target,
                           ConfigDataObject dataObject,
                           ConfigDataObject parentDataObject)
    {
        super.updateDone(componentContext, rootTarget, target, dataObject, parentDataObject);
    }

    @Override
    protected PropertyUpdate getHandlersUpdateHandler(ConfigProperty property)
    {
        PropertyUpdate handler = null;
        // Matching is by exact property name. Each call for "general" builds a new handler, so no
        // state carries over between calls.
        if (GENERAL_PROPERTY_NAME.equals(property.getName()))
        {
            handler = new GeneralPreRenderUpdate();
        }
        if (handler == null)
        {
            // The fallback lookup uses the property's value type rather than its name.
            handler = getUpdateHandler(property.getValueType());
        }
        return handler;
    }
}
