/*
 * Copies pre-render chart options from configuration onto the root chart. The constructor
 * registers five property names with the base update handler. updateProperty first runs the base
 * handling, then, depending on the property name, sets one of four values on the chart: the
 * time-range granularity requirement, the chart type, customizer visibility or chart types in the
 * customizer. Each of these four branches reads from the data object when one is given and
 * otherwise falls back to the property's declared default.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

public class BasePreRenderUpdate extends BaseUpdateHandler
{
    public static final String HONOR_BOUNDS_PROPERTY_NAME = "honorBounds";
    public static final String REQ_GRANULARITY_PROPERTY_NAME = "requireTimeRangeGranularity";
    public static final String CHART_TYPE_PROPERTY_NAME = "chartType";
    public static final String SHOW_CUSTOMIZER_PROPERTY_NAME = "showCustomizer";
    public static final String SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME = "showChartTypesInCustomizer";

    public BasePreRenderUpdate()
    {
        super(false, true, false);

        addSupportedProperty(HONOR_BOUNDS_PROPERTY_NAME);
        addSupportedProperty(REQ_GRANULARITY_PROPERTY_NAME);
        addSupportedProperty(CHART_TYPE_PROPERTY_NAME);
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

        // The root target, not target, receives these settings, and it must be a BaseChart; any
        // other type fails here with a ClassCastException, after the base handling has already
        // run.
        BaseChart chart = (BaseChart) rootTarget;

        String propertyName = property.getName();
        if (propertyName.equals(REQ_GRANULARITY_PROPERTY_NAME)) {
            if (dataObject != null) {
                chart.setRequireTimeRangeGranularity(
                        dataObject.getBoolean(property.getName()));
            } else {
                // This compares by identity with Boolean.TRUE, so a null or non-Boolean default
                // gives false and the requirement stays off unless the default is declared true.
                boolean defaultRequire = (property.getDefault() == Boolean.TRUE);
                chart.setRequireTimeRangeGranularity(defaultRequire);
            }
        }
        else if (propertyName.equals(CHART_TYPE_PROPERTY_NAME)) {
            if (dataObject != null) {
                chart.setChartType(getEnum(dataObject, property));
            } else {
                // The default is cast straight to String, so a null default sets a null chart type
                // and a non-String default throws.
                chart.setChartType((String) property.getDefault());
            }
        }
        else if (propertyName.equals(SHOW_CUSTOMIZER_PROPERTY_NAME)) {
            if (dataObject != null) {
                chart.setShowCustomizer(dataObject.getBoolean(property.getName()));
            } else {
                boolean defaultShow = (property.getDefault() == Boolean.TRUE);
                chart.setShowCustomizer(defaultShow);
            }
        }
        else if (propertyName.equals(SHOW_CT_IN_CUSTOMIZER_PROPERTY_NAME)) {
            if (dataObject != null) {
                chart.setShowChartTypesInCustomizer(dataObject.getBoolean(property.getName()));
            } else {
                boolean defaultShow = (property.getDefault() == Boolean.TRUE);
                chart.setShowChartTypesInCustomizer(defaultShow);
            }
        }
    }
}
