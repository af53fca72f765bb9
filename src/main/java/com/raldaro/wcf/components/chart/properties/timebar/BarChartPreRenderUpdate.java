/*
 * Applies four bar settings by property name after TimeChartPreRenderUpdate has handled the same
 * property. The root target is cast to BarChart for every property. The data time setting reaches
 * only an AbstractTimeChart.
 */
package com.raldaro.wcf.components.chart.properties.timebar;

import com.raldaro.wcf.components.chart.AbstractTimeChart;
import com.raldaro.wcf.components.chart.properties.BarChart;
import com.raldaro.wcf.components.chart.properties.DataTime;
import com.raldaro.wcf.components.chart.properties.timeplot.TimeChartPreRenderUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/**
 * Applies a time bar chart's bar settings before it renders: stacked or side by side bars, lying
 * bars, the gap between clusters and where in its interval a bar stands; the time chart settings
 * go to the base class.
 */
public class BarChartPreRenderUpdate extends TimeChartPreRenderUpdate {
    public static final String STACKING_PROPERTY_NAME = "stacking";
    public static final String INVERT_AXES_PROPERTY_NAME = "invertAxes";
    public static final String GAP_PROPERTY_NAME = "gap";
    public static final String DATA_TIME_PROPERTY_NAME = "dataTime";

    public BarChartPreRenderUpdate() {
        addSupportedProperty(STACKING_PROPERTY_NAME);
        addSupportedProperty(INVERT_AXES_PROPERTY_NAME);
        addSupportedProperty(GAP_PROPERTY_NAME);
        addSupportedProperty(DATA_TIME_PROPERTY_NAME);
    }

    @Override
    public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target,
                               ConfigDataObject dataObject, ConfigProperty property) {
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);
        // The cast happens before the name is checked, so the root target must be a BarChart even
        // for properties that only the base class uses.
        BarChart chart = (BarChart) rootTarget;
        String name = property.getName();

        if (name.equals(STACKING_PROPERTY_NAME)) {
            // With no data object, the default counts as true only when it is the Boolean.TRUE
            // instance itself. Any other default, null included, gives false.
            chart.setStacking(dataObject != null ? dataObject.getBoolean(name) : property.getDefault() == Boolean.TRUE);
        } else if (name.equals(INVERT_AXES_PROPERTY_NAME)) {
            chart.setInvertAxes(dataObject != null ? dataObject.getBoolean(name) : property.getDefault() == Boolean.TRUE);
        } else if (name.equals(GAP_PROPERTY_NAME)) {
            Object gap = dataObject != null ? dataObject.get(name) : property.getDefault();
            // A gap that is not a Number, such as null or a string, leaves the chart's gap
            // unchanged. intValue truncates, so 12.7 gives 12.
            if (gap instanceof Number) {
                chart.setGap(((Number) gap).intValue());
            }
        } else if (name.equals(DATA_TIME_PROPERTY_NAME) && rootTarget instanceof AbstractTimeChart) {
            String value = dataObject != null ? getEnum(dataObject, property) : getDefaultEnum(property);
            if (value != null) {
                ((AbstractTimeChart) rootTarget).setDataTime(DataTime.valueOf(value));
            }
        }
    }
}
