/*
 * Builds a new UnitMarker on each call from one marker entry of the configuration, reading value,
 * label and color only where the entry's type defines them. Any field whose property is missing or
 * unset keeps the marker's default.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.UnitMarker;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;

import java.awt.Color;

/**
 * Makes one y marker (a line across the plot at a value) from its configuration: value with its
 * unit, label and color. A marker without a value has the value NaN, and callers drop it.
 */
public class YMarkerUpdate extends BaseUpdateHandler
{
    public static final String VALUE_PROPERTY_NAME = "value";
    public static final String LABEL_PROPERTY_NAME = "label";
    public static final String COLOR_PROPERTY_NAME = "color";

    @Override
    public Object update(ComponentContext componentContext,
                         Object rootTarget,
                         Object target,
                         ConfigType dataType,
                         ConfigProperty dataProperty,
                         ConfigDataObject dataObject,
                         ConfigDataObject parentDataObject)
    {
        // With no configured entry there is no marker, and callers get null rather than an empty
        // one.
        if (dataObject == null) {
            return null;
        }
        UnitMarker marker = new UnitMarker();
        ConfigProperty valueProperty = dataObject.getType().getProperty(VALUE_PROPERTY_NAME);
        // A type without a value property gives no value, so the marker keeps its default value.
        NumberAndUnit value = valueProperty == null ? null : evalNumericWithUnit(componentContext, rootTarget, dataObject, valueProperty, timeRange);
        // Double.MAX_VALUE counts as an unset number, as in YAxisProperties, so such a marker gets
        // neither value nor unit; e.g. a value of 2.5 has both its number and its unit copied onto
        // the marker.
        if (value != null && value.number != null && value.number.doubleValue() != Double.MAX_VALUE) {
            marker.setValue(value.number.doubleValue());
            marker.setUnit(value.unit);
        }
        // The label is evaluated only when the type has it and the entry sets it.
        if (dataObject.getType().hasProperty(LABEL_PROPERTY_NAME) && dataObject.isSet(LABEL_PROPERTY_NAME)) {
            marker.setLabel(evaluateRV(componentContext, rootTarget, dataObject, dataObject.getType(), LABEL_PROPERTY_NAME, timeRange, String.class));
        }
        if (dataObject.getType().hasProperty(COLOR_PROPERTY_NAME) && dataObject.isSet(COLOR_PROPERTY_NAME)) {
            Color color = getColor(componentContext, dataObject, COLOR_PROPERTY_NAME, timeRange);
            // A color that does not resolve leaves the line style's color as it was.
            if (color != null) {
                marker.getLineStyle().setColor(color);
            }
        }
        return marker;
    }
}
