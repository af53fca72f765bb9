/*
 * Applies two bar-chart options to a BarOrPieChart root target. honorBounds is passed straight to
 * the chart. barDirection becomes two settings: the reversed flag on the Y axis of data view 0,
 * and one inverted flag given to both that data view and the chart. Each value comes from the data
 * object when one is given, otherwise from the property's default.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;

public class BarOptionsUpdate extends BaseUpdateHandler {

    /**
     * Property name for honor bounds option.
     */
    public static final String HONOR_BOUNDS_PROPERTY_NAME = "honorBounds";
    
    /**
     * Property name for bar direction
     */
    public static final String BAR_DIRECTION_PROPERTY_NAME = "barDirection";
    
    /*--------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------*/
    public BarOptionsUpdate() {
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
        BarOrPieChart barOrPieChart = (BarOrPieChart)rootTarget;
        String propertyName = property.getName();
        
        // A null dataObject means no configured value, so the property's default must be a
        // non-null Boolean; the assert checks this only when assertions are enabled.
        if (propertyName.equals(HONOR_BOUNDS_PROPERTY_NAME)) {
            if (dataObject != null) {
                barOrPieChart.setHonorBounds(dataObject.getBoolean(property.getName()));
            } else {
                Boolean defaultValue = (Boolean)property.getDefault();
                assert (defaultValue != null) : "The default value should not be null";
                barOrPieChart.setHonorBounds(defaultValue.booleanValue());
            }
            
        } else if (propertyName.equals(BAR_DIRECTION_PROPERTY_NAME)) {
            // Only data view 0 and its Y axis are changed by the direction setting.
            ChartDataView dv = barOrPieChart.getDataView(0);
            
            JCAxis yAxis = dv.getYAxis();
            String thresholdMethodEnum;
            boolean inverted = false;
            
            if (dataObject == null) {
                thresholdMethodEnum = getDefaultEnum(property);
            } else {
                thresholdMethodEnum = getEnum(dataObject, property);
            }
            
            // Each direction sets two independent flags: inverted makes the chart horizontal and a
            // reversed Y axis flips the bars' growth, so right-to-left gives inverted true and
            // reversed true. An unrecognised value leaves the axis untouched but still clears
            // inversion, because inverted starts as false.
            if ("bottom-to-top".equals(thresholdMethodEnum)) {
               inverted = false;
               yAxis.setReversed(false);
            } else if ("top-to-bottom".equals(thresholdMethodEnum)) {
                inverted = false;
                yAxis.setReversed(true);
            } else if ("left-to-right".equals(thresholdMethodEnum)) {
                inverted = true;
                yAxis.setReversed(false);
            } else if ("right-to-left".equals(thresholdMethodEnum)) {
                inverted = true;
                yAxis.setReversed(true);
            }
            
            // The same flag goes to the data view and the chart so that getInvertAxes on the chart
            // agrees with the data view.
            dv.setInverted(inverted);
            barOrPieChart.setInvertAxes(inverted);
        }
    }
}
