/*
 * Sets a high-low chart's line thickness and bucket granularity from their enum names.
 * updateProperty first passes every property to the base class, then handles these two by name.
 */
package com.raldaro.wcf.components.chart.properties.highlow;

import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.components.chart.properties.timeplot.BasePreRenderUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/** Applies the line thickness and the bucket granularity of a high-low chart before it renders. */
public class HighLowPreRenderUpdate extends BasePreRenderUpdate {
    public static final String LINE_THICKNESS_PROPERTY_NAME = "lineThickness";
    public static final String GRANULARITY_PROPERTY_NAME = "granularity";

    public HighLowPreRenderUpdate() {
        addSupportedProperty(LINE_THICKNESS_PROPERTY_NAME);
        addSupportedProperty(GRANULARITY_PROPERTY_NAME);
    }

    @Override
    public void updateProperty(ComponentContext componentContext, Object rootTarget, Object target,
                               ConfigDataObject dataObject, ConfigProperty property) {
        // The base class sees every property first, these two included.
        super.updateProperty(componentContext, rootTarget, target, dataObject, property);
        HighLowChart chart = (HighLowChart) rootTarget;

        if (property.getName().equals(LINE_THICKNESS_PROPERTY_NAME)) {
            // With no data object, the property's default enum is used. A null name leaves the
            // chart's setting alone, and a name that is no LineThickness constant makes valueOf
            // throw IllegalArgumentException.
            String value = dataObject != null ? getEnum(dataObject, property) : getDefaultEnum(property);
            if (value != null) {
                chart.setLineThickness(LineThickness.valueOf(value));
            }
        } else if (property.getName().equals(GRANULARITY_PROPERTY_NAME)) {
            // The accepted names are auto, hour, day, workweek and week; any other name makes
            // valueOf throw.
            String value = dataObject != null ? getEnum(dataObject, property) : getDefaultEnum(property);
            if (value != null) {
                chart.setGranularity(HighLowGranularity.valueOf(value));
            }
        }
    }
}
