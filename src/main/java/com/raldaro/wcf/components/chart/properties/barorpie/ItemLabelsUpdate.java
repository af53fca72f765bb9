/*
 * Applies the item-label options to a BarOrPieChart root target: hide controls whether chart
 * labels are shown, and position chooses the label data index mode. Each value comes from the data
 * object, or from the property's default when the data object is null.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;

/**
 * Class that handles updating the item labels.
 */
public class ItemLabelsUpdate extends BaseUpdateHandler {

    /**
     * Property name for hide property.
     */
    public static final String HIDE_PROPERTY_NAME = "hide";

    /**
     * Property name for position property.
     */
    public static final String POSITION_PROPERTY_NAME = "position";

    /*--------------------------------------------------------------
    | Constructors
    --------------------------------------------------------------*/
    /**
     * Creates a new ItemLabelsUpdate
     */
    public ItemLabelsUpdate() {
        // No work to be done here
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
        // Only BarOrPieChart targets are accepted; another type throws ClassCastException here.
        BarOrPieChart chart = (BarOrPieChart)rootTarget;

        if (property.getName().equals(HIDE_PROPERTY_NAME)) {
            boolean visible;

            if (dataObject != null) {
                // The stored option says hide while the chart takes visible, so the value is
                // negated: hide true gives setChartLabelsVisible(false).
                visible = ! dataObject.getBoolean(property.getName());
            } else {
                // Without a data object the default must be a non-null Boolean; the assert checks
                // this only when assertions are enabled.
                Boolean defaultValue = (Boolean)property.getDefault();
                assert (defaultValue != null) : "The default value should not be null";
                visible = ! defaultValue.booleanValue();
            }

            chart.setChartLabelsVisible(visible);

        } else if (property.getName().equals(POSITION_PROPERTY_NAME)) {
            String positionEnum;

            if (dataObject == null) {
                positionEnum = getDefaultEnum(property);
            } else {
                positionEnum = getEnum(dataObject, property);
            }

            // The three names map to the modes listed on BarOrPieChart: minor to 1 (minor index),
            // center to 2 (between major index), major to 3 (major index). Any other value leaves
            // the current mode unchanged.
            if ("minor".equals(positionEnum)) {
                chart.setChartLabelDataIndexMode(1);

            } else if ("center".equals(positionEnum)) {
                chart.setChartLabelDataIndexMode(2);

            } else if ("major".equals(positionEnum)) {
                chart.setChartLabelDataIndexMode(3);
            }
        }
    }
}
