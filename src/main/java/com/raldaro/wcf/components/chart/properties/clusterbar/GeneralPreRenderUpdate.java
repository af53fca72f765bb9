/*
 * Sets two customizer flags on a BaseChart root target: whether the customizer is shown and
 * whether it lists chart types. The base class handles each property first. The flag is then taken
 * from the data object's boolean when a data object exists, and otherwise from the property's
 * declared default.
 */
package com.raldaro.wcf.components.chart.properties.clusterbar;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/** Responsible for setting general bar chart pre-render properties */
public class GeneralPreRenderUpdate extends BaseUpdateHandler
{
    public static final String SHOW_CUSTOMIZER_PROPERTY_NAME = "showCustomizer";
    public static final String SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME = "showChartTypesInCustomizer";


    public GeneralPreRenderUpdate()
    {
        super(false, true, false);
        // Only these two property names are registered as supported by this handler.
        addSupportedProperty(SHOW_CUSTOMIZER_PROPERTY_NAME);
        addSupportedProperty(SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME);
    }

    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);

        // rootTarget must be a BaseChart, or the cast throws.
        BaseChart chart = (BaseChart) rootTarget;

        String propertyName = property.getName();
        if (propertyName.equals(SHOW_CUSTOMIZER_PROPERTY_NAME))
        {
            if (dataObject != null)
            {
                chart.setShowCustomizer(dataObject.getBoolean(property.getName()));
            }
            else
            {
                // Only the Boolean.TRUE reference counts as true, so a null default or a default
                // that is not a Boolean yields false.
                boolean defaultShow = property.getDefault() == Boolean.TRUE;
                chart.setShowCustomizer(defaultShow);
            }
        }
        else if (propertyName.equals(SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME))
        {
            if (dataObject != null)
            {
                chart.setShowChartTypesInCustomizer(dataObject.getBoolean(property.getName()));
            }
            else
            {
                boolean defaultShow = property.getDefault() == Boolean.TRUE;
                // The same default rule applies: anything other than the Boolean.TRUE reference
                // hides the chart types.
                chart.setShowChartTypesInCustomizer(defaultShow);
            }
        }
    }
}
