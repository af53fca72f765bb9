/*
 * Turns the y axis entries of a metric binding's configuration into the fields of one
 * YAxisProperties object, one property per updateProperty call. The caller sets the data unit
 * first, then passes each property through updateProperty, then reads the filled object from
 * getProperties. The order matters because min and max are converted only while a data unit is
 * known. Properties with other names are ignored.
 */
package com.raldaro.wcf.components.chart.properties.timeplot;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

/**
 * Collects the y axis settings of one metric binding of a time chart (label, min, max, hide).
 * Bounds given in another unit are converted to the binding's data unit. The metric data update
 * applies them to the axis of the binding's data set.
 */
public class YAxisUpdate extends BaseUpdateHandler
{
    public static final String LABEL_PROPERTY_NAME = "label";
    public static final String HIDE_PROPERTY_NAME = "hide";
    public static final String MIN_PROPERTY_NAME = "min";
    public static final String MAX_PROPERTY_NAME = "max";

    /**
     * The unit the binding's values are drawn in; while it is null, min and max are stored as
     * given.
     */
    protected DataObject dataUnit;
    /**
     * One object per handler, filled in place, so getProperties returns the same instance the
     * updates wrote to.
     */
    protected final YAxisProperties properties = new YAxisProperties();

    public void setDataUnit(DataObject dataUnit)
    {
        this.dataUnit = dataUnit;
    }

    public YAxisProperties getProperties()
    {
        return properties;
    }

    @Override
    public void updateProperty(ComponentContext componentContext,
                               Object rootTarget,
                               Object target,
                               ConfigDataObject dataObject,
                               ConfigProperty property)
    {
        String name = property.getName();
        if (LABEL_PROPERTY_NAME.equals(name)) {
            properties.label = evaluateRV(componentContext, rootTarget, dataObject, property, timeRange, String.class);
        } else if (HIDE_PROPERTY_NAME.equals(name)) {
            // With no configured object, the property's default is converted to a boolean instead.
            properties.hide = dataObject != null ? dataObject.getBoolean(name) : ConversionUtils.convertToBoolean(property.getDefault());
        } else if (MIN_PROPERTY_NAME.equals(name) || MAX_PROPERTY_NAME.equals(name)) {
            NumberAndUnit bound = evalNumericWithUnit(componentContext, rootTarget, dataObject, property, timeRange);
            // A bound without a number leaves min or max at Double.MAX_VALUE, the mark for not
            // configured.
            if (bound != null && bound.number != null) {
                double value = bound.number.doubleValue();
                // Converting needs both units; e.g. a max of 80 with no unit of its own is stored
                // as 80.0 unchanged.
                if (bound.unit != null && dataUnit != null) {
                    value = convertValue(componentContext, value, bound.unit, dataUnit);
                }
                if (MIN_PROPERTY_NAME.equals(name)) {
                    properties.min = value;
                } else {
                    properties.max = value;
                }
            }
        }
    }
}
